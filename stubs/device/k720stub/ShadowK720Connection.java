package k720stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.ArrayDeque;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow of UsbDeviceConnection that joins K720_USB's bulk transfers to the K720
 * dispenser's stand-in: what goes to an OUT endpoint feeds the device, and each transfer from an
 * IN endpoint returns the device's next 64-byte packet, or -1 (a timeout) when it has none.
 * Robolectric's own shadow writes every transfer to one stream and reads nothing back.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowK720Connection {

	static final int PACKET = 64;
	private static K720Device device;
	private final ArrayDeque<byte[]> packets = new ArrayDeque<>();
	private boolean closed;

	/**
	 * Attaches the stand-in as Android sees the dispenser: vendor 0x5131, product 0x2007, one
	 * interface whose endpoint 0 is IN and endpoint 1 is OUT.
	 */
	public static UsbDevice attach(Context context, K720Device k720, boolean permission) {
		device = k720;
		UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		UsbDevice usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x5131, 0x2007, 0, 0, 0,
				"stand-in", "K720", "1.0", new UsbConfiguration[] { configuration }, "0001",
				false, false, false, false, false).build(new IUsbSerialReader.Default());
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, permission);
		return usbDevice;
	}

	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		return !closed;
	}

	@Implementation
	protected void close() {
		closed = true;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (closed)
			return -1;
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			byte[] answer = device.receive(buffer, length);
			for (int i = 0; i < answer.length; i += PACKET)
				packets.add(Arrays.copyOfRange(answer, i, i + PACKET));
			return length;
		}
		byte[] packet = packets.poll();
		if (packet == null)
			return -1;
		int n = Math.min(length, PACKET);
		System.arraycopy(packet, 0, buffer, 0, n);
		return n;
	}
}
