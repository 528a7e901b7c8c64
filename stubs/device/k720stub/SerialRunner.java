package k720stub;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Serves the K720 stand-in on one end of a pty pair made by socat, so that K720_Serial opens the
 * other end. Run as a main with the device end's path; the dispenser starts with 50 cards loaded.
 */
public class SerialRunner implements Runnable {

	public volatile K720Device device;
	private final String path;

	public SerialRunner(String path, K720Device device) {
		this.path = path;
		this.device = device;
	}

	public void run() {
		try (FileInputStream in = new FileInputStream(path); FileOutputStream out = new FileOutputStream(path)) {
			byte[] buf = new byte[512];
			int n;
			while ((n = in.read(buf)) > 0) {
				byte[] answer = device.receive(buf, n);
				if (answer.length > 0) {
					out.write(answer);
					out.flush();
				}
			}
		} catch (IOException e) {
			// the pty went away: the runner stops
		}
	}

	public static void main(String[] args) {
		K720Device device = new K720Device(100, 10, 50);
		device.loadCards(50);
		new SerialRunner(args[0], device).run();
	}
}
