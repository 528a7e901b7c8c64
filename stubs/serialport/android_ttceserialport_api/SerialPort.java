/*
 * Checks the device file, sets it raw at baudrate with stty, then opens it for reading and
 * writing.
 */
package android_ttceserialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

/**
 * Stand-in for the vendor's native serial-port class, which can't be had. It opens the device
 * file for reading and writing and sets the line raw at the given speed with the system's stty.
 */
public class SerialPort {

	private final FileInputStream mFileInputStream;
	private final FileOutputStream mFileOutputStream;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		if (!device.exists())
			throw new IOException("No such device: " + device);
		if (!device.canRead() || !device.canWrite())
			throw new SecurityException("No read/write access to " + device);

		Process stty = new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudrate), "raw", "-echo")
				.redirectErrorStream(true).start();
		try {
			stty.getInputStream().readAllBytes();
			if (stty.waitFor() != 0)
				throw new InvalidParameterException("Speed refused: " + baudrate);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
		mFileInputStream = new FileInputStream(device);
		mFileOutputStream = new FileOutputStream(device);
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void close() {
		try {
			mFileInputStream.close();
			mFileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
