/*
 * Drives a USB device, found by vendor and product ID, through a framed request and reply protocol
 * over two bulk endpoints. K720_OpenRU finds the device, asks for permission if needed, claims its
 * first interface, and stores the connection and endpoints in static fields that every other
 * method uses. Each command method builds a frame and hands it to SendAndRecvData or K720_AckEnq.
 * A frame is STX, two ASCII address digits, a big-endian payload length, the payload, ETX and an
 * XOR check byte. Those two methods split the frame into 64-byte packets, wait for an ACK byte and
 * send ENQ, and SendAndRecvData then reassembles the reply. The command methods check the echoed
 * command and status bytes and copy the data part into caller arrays, returning OK, a negative
 * code or a device byte; K720_OpenRU must succeed before any command works.
 */
package FendaTor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * All methods lock the calling instance, while the connection, endpoints and constants are static,
 * so every instance sends through the one connection stored by the last successful open.
 */
public class K720_USB {

	/**
	 * OK and ERR are the generic results; the negative codes below name the step that failed, and
	 * command methods can also return a status byte taken from the reply.
	 */
	static int OK = 0;
	static int ERR = -1;

	/**
	 * STX opens every frame and is checked as the first byte of each reply; the frame builders
	 * write 0x03 as a literal rather than reading ETX.
	 */
	static byte STX = 0x02;
	static int ETX = 0x03;

	/**
	 * Open and transfer failures come back as these codes, and Bad_Parameter comes from the range
	 * checks at the top of each command method.
	 */
	static int NOUSBSERVICE = -99;
	static int NOHIDDEVICE = -100;
	static int NOHIDINTERFACE = -101;
	static int OPENHIDHANDLEFAILED = -102;
	static int HIDDEVICEHASCLOSED = -103;
	static int CLOSEHIDDEVICEFAILED = -104;
	static int SENDDATATIMEOUT = -105;
	static int RECEIVEDATATIMEOUT = -106;
	static int WRONG_BCC = -113;
	static int RECEIVEACKTIMEOUT = -109;
	static int HIDDEVICEHASOOPENED = -107;
	static int WRONGBAGHEAD = -108;
	static int SENDENQTIMEOUT = -110;
	static int ACKERR = -111;
	static int Bad_Parameter = -114;
	static int HasNoRight = -115;
	
	static int APDUCMDFAILED = -123;
	static int APDUCMDFAILED_WrongCardType = -124;

	

	static byte[] RandData = new byte[100];

	static byte[] Data_95 = new byte[20];
	static byte[] timearray = new byte[20];
	static byte[] CDOL1_Data = new byte[100];
	static int CDOLlength = 0;

	static byte[] Track_2Data = new byte[100];
	static byte[] AIP = new byte[4];
	static byte[] Data_7C = new byte[2];
	static int Track_2length = 0;
	static byte[] PBOC_5F34 = new byte[10];
	static byte[] PBOC_5F24 = new byte[10];
	static byte[] PBOC_9B02 = new byte[3];
	static int len10 = 0;
	static byte MeoneyType = 0;
	
    static boolean TeZhiVersion = false;
	/**
	 * Set only after the interface is claimed and cleared by K720_CloseRU; every transfer path
	 * returns HIDDEVICEHASCLOSED while it is null.
	 */
	static UsbDeviceConnection HidHandle = null;
	/**
	 * epOut is the interface's endpoint at index 1 and epIn the one at index 0, both assigned in
	 * Open_Hid_Device.
	 */
	static UsbEndpoint epOut, epIn;

	/**
	 * Compared with every attached device by K720_OpenRU; the first device matching both IDs is
	 * opened.
	 */
	static int Vendor_ID = 0x5131;
	static int Product_ID = 0x2007;
	/**
	 * bulkTransfer timeouts in milliseconds: each reply packet may take up to 8 s to arrive and
	 * each write up to 2 s.
	 */
	static int ReadTimeOut = 8000;
	static int WriteTimeOut = 2000;
	/**
	 * Every bulk write and read moves exactly this many bytes, so longer frames are split into
	 * 64-byte packets and replies are rebuilt from them.
	 */
	static int BulkTransfer_Length = 64;
	
	/**
	 * Log tag for the frame dumps written at error level on each exchange.
	 */
	static String TAG="K720_USB";



	/**
	 * Opens the first attached device whose vendor and product IDs match, claims its first
	 * interface, and stores the connection and endpoints in the static fields. It returns
	 * NOUSBSERVICE, NOHIDDEVICE, NOHIDINTERFACE, HasNoRight or OPENHIDHANDLEFAILED at the step
	 * that fails.
	 */
	private synchronized int Open_Hid_Device(Context context, int Vendor_id, int Product_id) {
		UsbDevice mUsbDevice = null;
		UsbInterface mInterface = null;
        int i=0;
		UsbManager manager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);

		// Without a UsbManager nothing can be enumerated, so the open stops before touching any
		// device.
		if (manager == null)
			return NOUSBSERVICE;

		// The device map has no fixed order, so if two attached devices match, either one may be
		// picked; the loop stops at the first match.
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

		ArrayList<String> USBDeviceList = new ArrayList<String>();
		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			USBDeviceList.add(String.valueOf(device.getVendorId()));
			USBDeviceList.add(String.valueOf(device.getProductId()));

			if ((device.getVendorId() == Vendor_id)
					&& (device.getProductId() == Product_id)) {
				mUsbDevice = device;
				break;
			}
		}

		// A device that is attached but has other IDs leads here just as an empty device list
		// does.
		if (mUsbDevice == null)
			return NOHIDDEVICE;

		// only the first interface is used
        for (i = 0; i < mUsbDevice.getInterfaceCount(); i++) {
            UsbInterface inf = mUsbDevice.getInterface(i);
            mInterface=inf;
            break;
        }
        
		// mInterface stays null only when the matched device reports zero interfaces.
		if (mInterface == null)
			return NOHIDINTERFACE;

		UsbDeviceConnection connection = null;

		// requestPermission only posts the request, so the open ends with HasNoRight; once the
		// user has granted access, a later open goes on.
		if (!manager.hasPermission(mUsbDevice)) {
			PendingIntent mPermissionIntent = PendingIntent.getBroadcast(
					context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
			manager.requestPermission(mUsbDevice, mPermissionIntent);
			return HasNoRight;
		}
		// A connection left by an earlier open is closed first, so its interface is released.
		K720_CloseRU();
		connection = manager.openDevice(mUsbDevice);

		if (connection == null)
			return OPENHIDHANDLEFAILED;
		// claimInterface is called with force true, and the connection is stored only after the
		// claim succeeds; on failure it is closed here so no open handle is left without a
		// reference.
		if (connection.claimInterface(mInterface, true)) {
			HidHandle = connection;
		
			// The OUT endpoint comes from index 1 and the IN endpoint from index 0; every transfer
			// in this class depends on that mapping.
			if(mInterface.getEndpoint(1)!=null){
				epOut = mInterface.getEndpoint(1);
			}
			if(mInterface.getEndpoint(0)!=null){
				epIn = mInterface.getEndpoint(0);
			}
			
		} else {
			connection.close();
			return OPENHIDHANDLEFAILED;
		}


		return OK;
	}

	/**
	 * Closes the given connection but leaves HidHandle alone, since K720_CloseRU clears it. A null
	 * connection returns HIDDEVICEHASCLOSED, which is how closing twice is reported.
	 */
	private synchronized int Close_Hid_Device(UsbDeviceConnection connection) {

		if (connection != null) {
			connection.close();
			return OK;
		}
		return HIDDEVICEHASCLOSED;

	}


	/**
	 * Copies length bytes from data starting at offset into dest starting at destoffset, one at a
	 * time. It has no bounds check of its own, so an index past either array throws
	 * ArrayIndexOutOfBoundsException; length 0 copies nothing.
	 */
	private synchronized void CopyArray(byte[] dest, int destoffset,
			byte[] data, int offset, int length) {
		for (int i = 0; i < length; i++) {
			dest[i + destoffset] = data[i + offset];
		}

	}

	/**
	 * Zero-fills the whole array; packet buffers are cleared between reads so that bytes from an
	 * earlier packet are not taken for new reply data.
	 */
	private synchronized void InitArray(byte[] ArrayData) {
		for (int i = 0; i < ArrayData.length; i++) {
			ArrayData[i] = 0x00;
		}

	}

	/**
	 * Gives the frame check byte, the XOR of the first length bytes, and 0 when length is 0. For
	 * MacAddr 0 the version request 02 30 30 00 02 47 56 03 yields 0x12, which is stored right
	 * after ETX.
	 */
	private synchronized byte CalXOR(byte[] Data, int length) {
		byte value = 0x00;
		for (int i = 0; i < length; i++) {
			value ^= Data[i];
		}
		return value;
	}


	/**
	 * Runs one full exchange. It writes the frame, reads an ACK packet and writes ENQ. It then
	 * reads the reply frame into RecvBuf and its total length into Recvlen[0]. It returns OK only
	 * when the reply starts with STX.
	 */
	private synchronized int SendAndRecvData(byte[] SendBuf, int SendLength,
			byte[] RecvBuf, int[] Recvlen) {
		// SendData holds one 64-byte packet plus a spare byte. Each read fills only the first 64
		// bytes of RecvData.
		byte[] SendData = new byte[65];
		byte[] RecvData = new byte[500];
		int re = 0;
		int i = 0;
		int RecvLength = 0;

		// RecvBuf is cleared before any early return, so a failed call never leaves an earlier
		// exchange's data in it.
		InitArray(RecvBuf);
		Log.e(TAG, "Send:" + K720_Serial.ByteArrayToString(SendBuf, SendLength));

		// Checked after the send is logged, so a call with no open device still shows up in the
		// log.
		if (HidHandle == null)
			return HIDDEVICEHASCLOSED;
		// A frame of 64 bytes or more goes out as full 64-byte packets, then one packet for the
		// remainder, and every packet is written as 64 bytes. For a 130-byte frame two packets
		// carry bytes 0..63 and 64..127, and a third carries bytes 128..129.
		if (SendLength >= BulkTransfer_Length) {
			for (i = 0; i < SendLength / BulkTransfer_Length; i++) {

				CopyArray(SendData, 0, SendBuf, i * BulkTransfer_Length,
						BulkTransfer_Length);
				re = HidHandle.bulkTransfer(epOut, SendData,
						BulkTransfer_Length, WriteTimeOut);
				// A full packet counts as sent only when all 64 bytes went out; the remainder
				// packet below only needs a non-negative result.
				if (re != BulkTransfer_Length) {
					return SENDDATATIMEOUT;
				}
			}

			if (SendLength % BulkTransfer_Length != 0) {
				CopyArray(SendData, 0, SendBuf, i * BulkTransfer_Length,
						SendLength % BulkTransfer_Length);
				re = HidHandle.bulkTransfer(epOut, SendData,
						BulkTransfer_Length, WriteTimeOut);
				if (re < 0) {
					return SENDDATATIMEOUT;
				}
			}
		} else {
			// A short frame is copied into the fresh, zeroed packet and sent padded to 64 bytes; a
			// 9-byte frame leaves bytes 9..63 as zero.
			CopyArray(SendData, 0, SendBuf, 0, SendLength);
			re = HidHandle.bulkTransfer(epOut, SendData, BulkTransfer_Length,
					WriteTimeOut);
			if (re != BulkTransfer_Length) {
				return SENDDATATIMEOUT;
			}
		}

		// The first packet back is read with the long read timeout, and only its first byte
		// decides whether the exchange goes on.
		re = HidHandle.bulkTransfer(epIn, RecvData, BulkTransfer_Length,
				ReadTimeOut);
		if (re < 0)
			return RECEIVEACKTIMEOUT;
		Log.e(TAG, "Recv:" + K720_Serial.ByteToString(RecvData[0]));

		// 0x06 = ACK
		if (RecvData[0] != 6) {
			return ACKERR;
		}

		// answer with ENQ (0x05) to request the response packet
		InitArray(SendData);
		// The ENQ packet repeats the two address bytes of the request at indices 1 and 2; the rest
		// of the packet is zero.
		SendData[0] = 5;
		SendData[1] = SendBuf[1];
		SendData[2] = SendBuf[2];
		re = HidHandle.bulkTransfer(epOut, SendData, BulkTransfer_Length,
				WriteTimeOut);
		if (re < 0) {
			return SENDDATATIMEOUT;
		}
		Log.e(TAG, "Send:" + K720_Serial.ByteArrayToString(SendData, 3));
		// RecvData is cleared so that the reply read cannot leave ACK-packet bytes in the length
		// header at indices 3 and 4.
		InitArray(RecvData);
		re = HidHandle.bulkTransfer(epIn, RecvData, BulkTransfer_Length,
				ReadTimeOut);
		if (re < 0) {
			return RECEIVEDATATIMEOUT;
		}

		// total length = payload length + 5 header bytes + ETX and BCC
		if (RecvData[3] < 0 && RecvData[4] >= 0) {
			// Java bytes are signed, so a length byte above 0x7F arrives negative and is lifted by
			// 256 to its unsigned value. The four branches cover each sign pairing of the high
			// byte at index 3 and the low byte at index 4.
			RecvLength = (256 + RecvData[3]) * 256 + RecvData[4] + 5 + 2;
		} else if (RecvData[3] >= 0 && RecvData[4] < 0) {
			// Example for this branch: bytes 0x00 and 0x90 (read as -112) give 0 * 256 + (-112 +
			// 256) + 7 = 151.
			RecvLength = RecvData[3] * 256 + (RecvData[4] + 256) + 5 + 2;
		} else if (RecvData[3] < 0 && RecvData[4] < 0) {
			RecvLength = (256 + RecvData[3]) * 256 + (RecvData[4] + 256) + 5
					+ 2;
		} else {
			RecvLength = RecvData[3] * 256 + RecvData[4] + 5 + 2;
		}

		// A reply longer than one packet is rebuilt in RecvBuf: the first packet at offset 0, then
		// full packets, then a last partial one. For 151 bytes the loop runs (151 - 64) / 64 = 1
		// time and fills 64..127, and the remainder 151 % 64 = 23 lands at offset (1 + 1) * 64 =
		// 128.
		if (RecvLength > BulkTransfer_Length) {
			CopyArray(RecvBuf, 0, RecvData, 0, BulkTransfer_Length);

			for (i = 0; i < (RecvLength - BulkTransfer_Length)
					/ BulkTransfer_Length; i++) {
				InitArray(RecvData);
				re = HidHandle.bulkTransfer(epIn, RecvData,
						BulkTransfer_Length, ReadTimeOut);

				// Each middle packet must return exactly 64 bytes; the final partial packet only
				// needs a non-negative result.
				if (re != BulkTransfer_Length) {
					return RECEIVEDATATIMEOUT;
				}

				CopyArray(RecvBuf, (i + 1) * BulkTransfer_Length, RecvData, 0,
						BulkTransfer_Length);
				try {
					// A 50 ms pause follows each full continuation packet; an interrupt is printed
					// and the loop carries on.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// When RecvLength is a multiple of 64 no extra read is made. For 128 bytes the loop
			// alone fills 64..127.
			if (RecvLength % BulkTransfer_Length != 0) {
				InitArray(RecvData);
				re = HidHandle.bulkTransfer(epIn, RecvData,
						BulkTransfer_Length, ReadTimeOut);
				if (re < 0) {
					return RECEIVEDATATIMEOUT;
				}
				// The loop leaves i at (RecvLength - 64) / 64, so (i + 1) * 64 is the offset just
				// past the last full packet. For RecvLength 100 the loop is skipped, i is 0, and
				// 36 bytes go to offset 64.
				CopyArray(RecvBuf, (i + 1) * BulkTransfer_Length, RecvData, 0,
						RecvLength % BulkTransfer_Length);
			}
		} else {
			// RecvBuf must hold RecvLength bytes, or CopyArray throws; the command methods pass
			// 100-byte buffers, or 500 bytes for APDUs.
			CopyArray(RecvBuf, 0, RecvData, 0, RecvLength);
		}

		// The length is stored before the STX check, so Recvlen[0] is set even when WRONGBAGHEAD is
		// returned.
		Recvlen[0] = RecvLength;

		Log.e(TAG, "Recv:" + K720_Serial.ByteArrayToString(RecvBuf, RecvLength));

		if (RecvBuf[0] != STX) {
			return WRONGBAGHEAD;
		}

		return OK;
	}

	/**
	 * Makes the same packet split, ACK check and ENQ write as SendAndRecvData, but returns right
	 * after the ENQ is written and reads no reply frame. Callers learn only whether the handshake
	 * got that far.
	 */
	private synchronized int K720_AckEnq(byte[] SendBuf, int SendLength)
	{
		byte[] SendData = new byte[65];
		byte[] RecvData = new byte[500];
		int re=0;
		int i=0;
		int RecvLength=0;		

		Log.e(TAG,"Send:"+ K720_Serial.ByteArrayToString(SendBuf, SendLength));

		if (HidHandle==null)
			return HIDDEVICEHASCLOSED;
		// The packet rules match SendAndRecvData: a full packet must write all 64 bytes, while the
		// remainder packet and the ENQ only need a non-negative count.
		if (SendLength>=BulkTransfer_Length)
		{
			for (i = 0; i < SendLength/BulkTransfer_Length; i++) 
			{

				CopyArray(SendData, 0, SendBuf, i*BulkTransfer_Length, BulkTransfer_Length);
				re =HidHandle.bulkTransfer(epOut, SendData, BulkTransfer_Length, WriteTimeOut);
				if (re!=BulkTransfer_Length) {
					return SENDDATATIMEOUT;
				}

			}

			if (SendLength%BulkTransfer_Length!=0) 
			{
				CopyArray(SendData,0, SendBuf, i*BulkTransfer_Length, SendLength%BulkTransfer_Length);
				re =HidHandle.bulkTransfer(epOut, SendData, BulkTransfer_Length, WriteTimeOut);
				if(re<0) 
				{
					return SENDDATATIMEOUT;
				}
			}
		}
		else
		{
			CopyArray(SendData, 0, SendBuf, 0, SendLength);
			re =HidHandle.bulkTransfer(epOut, SendData, BulkTransfer_Length, WriteTimeOut);
			if (re!=BulkTransfer_Length) {
				return SENDDATATIMEOUT;
			}
		}
		
		// Only the ACK read uses the long read timeout here, and its first byte decides between
		// ACKERR and sending ENQ.
		re =HidHandle.bulkTransfer(epIn, RecvData, BulkTransfer_Length, ReadTimeOut);
		if (re<0)
			return RECEIVEACKTIMEOUT;
		Log.e(TAG,"Recv:"+ K720_Serial.ByteArrayToString(RecvData, 3));

		// 0x06 = ACK
		if (RecvData[0]!=6) {
			return ACKERR;
		}

		// 0x05 = ENQ
		InitArray(SendData);
		SendData[0]=5;
        SendData[1]=SendBuf[1];
        SendData[2]=SendBuf[2];
		re= HidHandle.bulkTransfer(epOut, SendData, BulkTransfer_Length, WriteTimeOut);
		if (re<0) {
			return SENDDATATIMEOUT;
		}
		Log.e(TAG,"Send:"+ K720_Serial.ByteArrayToString(SendData, 3));

		return OK;
	}



	/**
	 * Passes Open_Hid_Device's result on unchanged, so callers see HasNoRight, NOHIDDEVICE and the
	 * other open codes directly.
	 */
	public synchronized int K720_OpenRU(Context context) {
		int re;
{
			re = Open_Hid_Device(context, Vendor_ID, Product_ID);
			if (re != OK) {
				return re;
			}
		}

		return OK;

	}


	/**
	 * HidHandle is cleared only when a connection was actually closed. With none open it returns
	 * HIDDEVICEHASCLOSED and changes nothing, and Open_Hid_Device ignores that result when it
	 * calls this.
	 */
	public synchronized int K720_CloseRU() {
		int re;
{
			re = Close_Hid_Device(HidHandle);
			if (re != OK) {
				return re;
			}
			// Clearing the handle makes every later transfer return HIDDEVICEHASCLOSED until the
			// next successful open.
			HidHandle = null;
		}

		return OK;
	}


	/**
	 * Sends the two-byte payload 0x47 0x56 and copies the data part of the reply into Version.
	 * Like every command method, it returns Bad_Parameter for a MacAddr outside 0..15 before
	 * anything is sent.
	 */
	public synchronized int K720_GetVersion(byte MacAddr, byte[] Version) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];

		int[] Recvlen = new int[2];
		int nRet;

		if (MacAddr >= 0 && MacAddr <= 15) {
			// The address goes out as two ASCII digits: 0..9 become '0' and '0' + n, and 10..15
			// become '1' and '0' + (n - 10). MacAddr 12 is sent as 0x31 0x32.
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			// Bytes 3 and 4 give the payload length, here 2. Together with the 5 header bytes, ETX
			// and the check byte, that makes the 9-byte frame.
			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x02;

			SendBuf[5] = (byte) 0x47;

			SendBuf[6] = 0x56;

			SendBuf[7] = 0x03;

			// The check byte covers every byte before it, ETX included, so it must be computed
			// after all other bytes are set.
			SendBuf[8] = CalXOR(SendBuf, 8);
			int nSendLen = 9;
			int nRecvLen = 0;
			// SendAndRecvData returns OK only after the whole reply is read and starts with STX,
			// so the checks below can index RecvBuf directly.
			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			// Reply byte 6 must echo the command byte sent at index 5, or ERR is returned.
			if (RecvBuf[6] != SendBuf[5])
				return ERR;

			// Byte 5 must be 0x50; otherwise the signed value of byte 8 (-128..127) is returned as
			// the result.
			if (RecvBuf[5] != 0x50)
				return RecvBuf[8];
			// The data runs from index 8 up to the byte before ETX, so the count is the total less
			// 5 header bytes, 3 leading payload bytes, ETX and the check byte. A 14-byte reply
			// gives 4 bytes, indices 8..11. A reply with fewer than 3 payload bytes gives a
			// negative count, and the copy then throws and is dropped.
			nRecvLen = Recvlen[0] - 10;
			try {
				// Version receives Recvlen[0] - 10 bytes starting at reply offset 8. If Version is
				// null or too short, System.arraycopy throws before writing. The exception is
				// dropped, Version stays untouched, and OK is still returned.
				System.arraycopy(RecvBuf, 8, Version, 0, nRecvLen);
			} catch (Exception e) {
			}

			return OK;
		} else
			return Bad_Parameter;

	}


	/**
	 * Makes the same exchange as K720_GetVersion with payload 0x31 0x30. Version receives the
	 * reply data by the same rule, and a null or short Version is left untouched while OK is still
	 * returned.
	 */
	public synchronized int K720_GetHardVersion(byte MacAddr, byte[] Version) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];

		int[] Recvlen = new int[2];
		int nRet;

		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x02;

			SendBuf[5] = (byte) 0x31;

			SendBuf[6] = 0x30;

			SendBuf[7] = 0x03;

			SendBuf[8] = CalXOR(SendBuf, 8);
			int nSendLen = 9;
			int nRecvLen = 0;
			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			if (RecvBuf[6] != SendBuf[5])
				return ERR;

			if (RecvBuf[5] != 0x50)
				return RecvBuf[8];
			nRecvLen = Recvlen[0] - 10;
			try {
				System.arraycopy(RecvBuf, 8, Version, 0, nRecvLen);
			} catch (Exception e) {
			}

			return OK;
		} else
			return Bad_Parameter;

	}



	/**
	 * Sends command 0x30 with NCH 0x3b, as used by every S50 method. Success rests only on the
	 * echo and status checks, and no reply data is kept.
	 */
	public synchronized int K720_S50DetectCard(byte MacAddr) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];

		byte NCH = 0x3b;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x02;

			SendBuf[5] = NCH;

			SendBuf[6] = 0x30;

			SendBuf[7] = 0x03;

			SendBuf[8] = CalXOR(SendBuf, 8);
			int nSendLen = 9;
			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			if (RecvBuf[6] != SendBuf[5])
				return ERR;

			if (RecvBuf[5] != 0x50)
				return RecvBuf[8];

		} else
			return Bad_Parameter;

		return OK;

	}

	/**
	 * Sends command 0x31 with NCH 0x3b and copies Recvlen[0] - 10 reply bytes from index 8 into
	 * _CardID. A null or short _CardID is skipped and OK is still returned.
	 */
	public synchronized int K720_S50GetCardID(byte MacAddr, byte[] _CardID) {

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];

		byte NCH = 0x3b;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x02;

			SendBuf[5] = NCH;

			SendBuf[6] = 0x31;

			SendBuf[7] = 0x03;

			SendBuf[8] = CalXOR(SendBuf, 8);
			int nSendLen = 9;
			int nRecvLen = 0;
			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
			if (nRet != OK)
				return nRet;

			if (RecvBuf[6] != SendBuf[5])
				return ERR;

			if (RecvBuf[5] != 0x50)
				return RecvBuf[8];
			nRecvLen = Recvlen[0] - 10;

			try {
				System.arraycopy(RecvBuf, 8, _CardID, 0, nRecvLen);
			} catch (Exception e) {
			}

		} else
			return Bad_Parameter;
		return OK;

	}

	/**
	 * The payload is 10 bytes: NCH, 0x32, SectorAddr, _KEYType and six key bytes. That gives a
	 * 17-byte frame with ETX at index 15 and the check byte at 16.
	 */
	public synchronized int K720_S50LoadSecKey(byte MacAddr, byte SectorAddr,
			byte _KEYType, byte[] _KEY) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		byte NCH = 0x3b;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x0a;

			SendBuf[5] = NCH;

			SendBuf[6] = 0x32;

			SendBuf[7] = SectorAddr;

			SendBuf[8] = _KEYType;

			// If _KEY is null or under 6 bytes, the copy throws before writing, the catch drops
			// it, and bytes 9..14 stay zero in the frame that is still sent.
			try {
				System.arraycopy(_KEY, 0, SendBuf, 9, 6);
			} catch (Exception e) {
			}

			SendBuf[15] = 0x03;

			SendBuf[16] = CalXOR(SendBuf, 16);
			int nSendLen = 17;
			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			if (RecvBuf[6] != SendBuf[5])
				return ERR;

			if (RecvBuf[5] != 0x50)
				return RecvBuf[8];
		} else
			return Bad_Parameter;

		return OK;

	}

	/**
	 * Reads one block with command 0x33; the 3-byte payload makes a 10-byte frame.
	 */
	public synchronized int K720_S50ReadBlock(byte MacAddr, byte SectorAddr,
			byte BlockAddr, byte[] _BlockData) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		byte NCH = 0x3b;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x03;

			SendBuf[5] = NCH;

			SendBuf[6] = 0x33;

			// The block number is SectorAddr * 4 + BlockAddr, with no range check, so sector 2
			// block 1 gives 9. Results above 127 wrap in the byte cast: sector 40 block 0 gives
			// 160, sent as 0xA0.
			SendBuf[7] = (byte) (SectorAddr * 4 + BlockAddr);

			SendBuf[8] = 0x03;

			SendBuf[9] = CalXOR(SendBuf, 9);
			int nSendLen = 10;
			int nRecvLen = 0;
			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			if (RecvBuf[6] != SendBuf[5])
				return ERR;

			if (RecvBuf[5] != 0x50)
				return RecvBuf[8];
			// The block data is copied out by the same rule as the version data; a _BlockData
			// shorter than the count is left as it was.
			nRecvLen = Recvlen[0] - 10;

			try {
				System.arraycopy(RecvBuf, 8, _BlockData, 0, nRecvLen);
			} catch (Exception e) {
			}

		} else
			return Bad_Parameter;
		return OK;

	}


	/**
	 * The payload is 19 bytes (0x13): NCH, 0x34, the block number and 16 data bytes at indices
	 * 8..23. ETX at 24 and the check byte at 25 make 26 bytes in all.
	 */
	public synchronized int K720_S50WriteBlock(byte MacAddr, byte SectorAddr,
			byte BlockAddr, byte _BlockData[]) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		byte NCH = 0x3b;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x13;

			SendBuf[5] = NCH;

			SendBuf[6] = 0x34;

			SendBuf[7] = (byte) (SectorAddr * 4 + BlockAddr);

			try {
				// A _BlockData under 16 bytes is not copied at all, so 16 zero bytes are sent in
				// its place.
				System.arraycopy(_BlockData, 0, SendBuf, 8, 16);
			} catch (Exception e) {
			}

			SendBuf[24] = 0x03;

			SendBuf[25] = CalXOR(SendBuf, 25);
			int nSendLen = 26;
			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			if (RecvBuf[6] != SendBuf[5])
				return ERR;

			if (RecvBuf[5] != 0x50)
				return RecvBuf[8];

		} else
			return Bad_Parameter;

		return OK;

	}

	/**
	 * Builds a 16-byte value block with command 0x35: the 4 value bytes, their bitwise inverse,
	 * the value again, and then the block number, its inverse, the block number and its inverse.
	 */
	public synchronized int K720_S50InitValue(byte MacAddr, byte SectorAddr,
			byte BlockAddr, byte _BlockData[]) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		byte NCH = 0x3b;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x13;

			SendBuf[5] = NCH;

			SendBuf[6] = 0x35;

			SendBuf[7] = (byte) (SectorAddr * 4 + BlockAddr);

			try {
				System.arraycopy(_BlockData, 0, SendBuf, 8, 4);
			} catch (Exception e) {
			}

			// This loop reads _BlockData directly, outside any try, so a null or under-4-byte
			// _BlockData throws here even though the copies around it catch errors. A value of 01
			// 00 00 00 gives FE FF FF FF.
			for (int i = 0; i < 4; i++) {
				SendBuf[12 + i] = (byte) (~_BlockData[i]);
			}

			try {
				System.arraycopy(_BlockData, 0, SendBuf, 16, 4);
			} catch (Exception e) {
			}

			// Even positions get the block number and odd ones its inverse; for block 9, bytes
			// 20..23 are 09 F6 09 F6.
			for (int i = 0; i < 4; i++) {
				if (i % 2 == 0) {
					SendBuf[20 + i] = (byte) (SectorAddr * 4 + BlockAddr);
				} else {
					SendBuf[20 + i] = (byte) (~(SectorAddr * 4 + BlockAddr));
				}
			}

			SendBuf[24] = 0x03;

			SendBuf[25] = CalXOR(SendBuf, 25);
			int nSendLen = 26;
			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			if (RecvBuf[6] != SendBuf[5])
				return ERR;
			if (RecvBuf[5] != 0x50)
				return RecvBuf[8];

		} else
			return Bad_Parameter;

		return OK;

	}

	/**
	 * The payload is 7 bytes: NCH, 0x36, the block number and 4 bytes from _BlockData. With ETX at
	 * 12 and the check byte at 13, the frame is 14 bytes. A null or short _BlockData leaves those
	 * 4 bytes zero.
	 */
	public synchronized int K720_S50Increment(byte MacAddr, byte SectorAddr,
			byte BlockAddr, byte _BlockData[]) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		byte NCH = 0x3b;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x07;

			SendBuf[5] = NCH;

			SendBuf[6] = 0x36;

			SendBuf[7] = (byte) (SectorAddr * 4 + BlockAddr);

			try {
				System.arraycopy(_BlockData, 0, SendBuf, 8, 4);
			} catch (Exception e) {
			}

			SendBuf[12] = 0x03;

			SendBuf[13] = CalXOR(SendBuf, 13);
			int nSendLen = 14;
			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			if (RecvBuf[6] != SendBuf[5])
				return ERR;

			if (RecvBuf[5] != 0x50)
				return RecvBuf[8];

		} else
			return Bad_Parameter;

		return OK;

	}

	/**
	 * Builds the same 14-byte frame as K720_S50Increment, but with command 0x37.
	 */
	public synchronized int K720_S50Decrement(byte MacAddr, byte SectorAddr,
			byte BlockAddr, byte _BlockData[]) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		byte NCH = 0x3b;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;
			SendBuf[3] = 0x00;
			SendBuf[4] = 0x07;
			SendBuf[5] = NCH;
			SendBuf[6] = 0x37;
			SendBuf[7] = (byte) (SectorAddr * 4 + BlockAddr);
			try {
				System.arraycopy(_BlockData, 0, SendBuf, 8, 4);
			} catch (Exception e) {
			}
			SendBuf[12] = 0x03;
			SendBuf[13] = CalXOR(SendBuf, 13);

			int nSendLen = 14;
			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			if (RecvBuf[6] != SendBuf[5])
				return ERR;

			if (RecvBuf[5] != 0x50)
				return RecvBuf[8];

		} else
			return Bad_Parameter;

		return OK;

	}


	/**
	 * Sends command 0x38 with NCH 0x3b and checks only the echo and status bytes.
	 */
	public synchronized int K720_S50Halt(byte MacAddr) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		byte NCH = 0x3b;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x02;

			SendBuf[5] = NCH;

			SendBuf[6] = 0x38;

			SendBuf[7] = 0x03;

			SendBuf[8] = CalXOR(SendBuf, 8);
			int nSendLen = 9;
			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			if (RecvBuf[6] != SendBuf[5])
				return ERR;

			if (RecvBuf[5] != 0x50)
				return RecvBuf[8];

		} else
			return Bad_Parameter;

		return OK;

	}


	/**
	 * Follows K720_S50DetectCard with NCH 0x3c, which every S70 method uses.
	 */
	public synchronized int K720_S70DetectCard(byte MacAddr) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];

		byte NCH = 0x3c;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x02;

			SendBuf[5] = NCH;

			SendBuf[6] = 0x30;

			SendBuf[7] = 0x03;

			SendBuf[8] = CalXOR(SendBuf, 8);
			int nSendLen = 9;

			// No reply data is copied, so only the echo and status checks decide the result.
			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			if (RecvBuf[6] != SendBuf[5])
				return ERR;

			if (RecvBuf[5] != 0x50)
				return RecvBuf[8];


		} else
			return Bad_Parameter;
		return OK;

	}


	/**
	 * Matches K720_S50GetCardID except for NCH 0x3c.
	 */
	public synchronized int K720_S70GetCardID(byte MacAddr, byte[] _CardID) {

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];

		byte NCH = 0x3c;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x02;

			SendBuf[5] = NCH;

			SendBuf[6] = 0x31;

			SendBuf[7] = 0x03;

			SendBuf[8] = CalXOR(SendBuf, 8);
			int nSendLen = 9;
			int nRecvLen = 0;
			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			if (RecvBuf[6] != SendBuf[5])
				return ERR;

			if (RecvBuf[5] != 0x50)
				return RecvBuf[8];
			nRecvLen = Recvlen[0] - 10;


			try {
				System.arraycopy(RecvBuf, 8, _CardID, 0, nRecvLen);
			} catch (Exception e) {
			}

		} else
			return Bad_Parameter;
		return OK;

	}

	/**
	 * Builds the same frame as K720_S50LoadSecKey with NCH 0x3c. SectorAddr is sent as given,
	 * without the block mapping the S70 block methods apply.
	 */
	public synchronized int K720_S70LoadSecKey(byte MacAddr, byte SectorAddr,
			byte _KEYType, byte[] _KEY) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		byte NCH = 0x3c;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x0a;

			SendBuf[5] = NCH;

			SendBuf[6] = 0x32;

			SendBuf[7] = SectorAddr;

			SendBuf[8] = _KEYType;

			try {
				System.arraycopy(_KEY, 0, SendBuf, 9, 6);
			} catch (Exception e) {
			}

			SendBuf[15] = 0x03;

			SendBuf[16] = CalXOR(SendBuf, 16);
			int nSendLen = 17;
			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			if (RecvBuf[6] != SendBuf[5])
				return ERR;

			if (RecvBuf[5] != 0x50)
				return RecvBuf[8];

		} else
			return Bad_Parameter;

		return OK;

	}

	/**
	 * Reads one block with command 0x33 after checking the range of sector and block and mapping
	 * them to a single block number.
	 */
	public synchronized int K720_S70ReadBlock(byte MacAddr, byte SectorAddr,
			byte BlockAddr, byte[] _BlockData) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		byte NCH = 0x3c;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			// BlockAddr must be 0..15 and SectorAddr 0..39, and sectors 0..31 further limit
			// BlockAddr to 0..3.
			if (BlockAddr >= 0 && BlockAddr <= 15) {
			} else
				return Bad_Parameter;

			if (SectorAddr >= 0 && SectorAddr <= 39) {
				byte Addr;
				// Sectors 0..31 have 4 blocks each and map to 0..127; sectors 32..39 have 16
				// blocks each and start at 128. Sector 31 block 3 gives 127, sector 33 block 5
				// gives (33 - 32) * 16 + 128 + 5 = 149, and sector 39 block 15 gives 255, all held
				// in one byte.
				if (SectorAddr >= 0 && SectorAddr <= 31) {
					if (BlockAddr <= 3) {
						Addr = (byte) (SectorAddr * 4 + BlockAddr);
					} else
						return Bad_Parameter;
				} else {
					Addr = (byte) ((SectorAddr - 32) * 16 + 128 + BlockAddr);
				}

				SendBuf[0] = STX;

				SendBuf[3] = 0x00;
				SendBuf[4] = 0x03;

				SendBuf[5] = NCH;

				SendBuf[6] = 0x33;

				SendBuf[7] = Addr;

				SendBuf[8] = 0x03;

				SendBuf[9] = CalXOR(SendBuf, 9);
				int nSendLen = 10;
				int nRecvLen = 0;
				nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

				if (nRet != OK)
					return nRet;

				if (RecvBuf[6] != SendBuf[5])
					return ERR;

				if (RecvBuf[5] != 0x50)
					return RecvBuf[8];
				// The block data is copied from index 8 by the same count rule as the other reads.
				nRecvLen = Recvlen[0] - 10;

				try {
					System.arraycopy(RecvBuf, 8, _BlockData, 0, nRecvLen);
				} catch (Exception e) {
				}

			} else
				return Bad_Parameter;

		} else
			return Bad_Parameter;
		return OK;

	}

	/**
	 * Applies the checks and mapping of K720_S70ReadBlock, then sends the 26-byte write frame of
	 * K720_S50WriteBlock with NCH 0x3c.
	 */
	public synchronized int K720_S70WriteBlock(byte MacAddr, byte SectorAddr,
			byte BlockAddr, byte _BlockData[]) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		byte NCH = 0x3c;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			if (BlockAddr >= 0 && BlockAddr <= 15) {
			} else
				return Bad_Parameter;

			if (SectorAddr >= 0 && SectorAddr <= 39) {
				byte Addr;
				if (SectorAddr >= 0 && SectorAddr <= 31) {
					if (BlockAddr <= 3) {
						Addr = (byte) (SectorAddr * 4 + BlockAddr);
					} else
						return Bad_Parameter;
				} else {
					Addr = (byte) ((SectorAddr - 32) * 16 + 128 + BlockAddr);
				}
				SendBuf[0] = STX;

				SendBuf[3] = 0x00;
				SendBuf[4] = 0x13;

				SendBuf[5] = NCH;

				SendBuf[6] = 0x34;

				SendBuf[7] = Addr;

				try {
					System.arraycopy(_BlockData, 0, SendBuf, 8, 16);
				} catch (Exception e) {
				}

				SendBuf[24] = 0x03;

				SendBuf[25] = CalXOR(SendBuf, 25);
				int nSendLen = 26;
				nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

				if (nRet != OK)
					return nRet;

				if (RecvBuf[6] != SendBuf[5])
					return ERR;

				if (RecvBuf[5] != 0x50)
					return RecvBuf[8];
			} else
				return Bad_Parameter;

		} else
			return Bad_Parameter;

		return OK;

	}

	/**
	 * Uses the value-block layout of K720_S50InitValue with the mapped block number Addr in bytes
	 * 20..23; for sector 33 block 5 those bytes are 95 6A 95 6A.
	 */
	public synchronized int K720_S70InitValue(byte MacAddr, byte SectorAddr,
			byte BlockAddr, byte _BlockData[]) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		byte NCH = 0x3c;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			if (BlockAddr >= 0 && BlockAddr <= 15) {
			} else
				return Bad_Parameter;

			if (SectorAddr >= 0 && SectorAddr <= 39) {
				byte Addr;
				if (SectorAddr >= 0 && SectorAddr <= 31) {
					if (BlockAddr <= 3) {
						Addr = (byte) (SectorAddr * 4 + BlockAddr);
					} else
						return Bad_Parameter;
				} else {
					Addr = (byte) ((SectorAddr - 32) * 16 + 128 + BlockAddr);
				}
				SendBuf[0] = STX;

				SendBuf[3] = 0x00;
				SendBuf[4] = 0x13;

				SendBuf[5] = NCH;

				SendBuf[6] = 0x35;

				SendBuf[7] = Addr;

				try {
					System.arraycopy(_BlockData, 0, SendBuf, 8, 4);
				} catch (Exception e) {
				}

				// As in the S50 version, this loop indexes _BlockData outside a try, so a null or
				// short array throws.
				for (int i = 0; i < 4; i++) {
					SendBuf[12 + i] = (byte) (~_BlockData[i]);
				}

				try {
					System.arraycopy(_BlockData, 0, SendBuf, 16, 4);
				} catch (Exception e) {
				}

				// Addr is already a byte, so its inverse is cast straight back to one byte.
				for (int i = 0; i < 4; i++) {
					if (i % 2 == 0) {
						SendBuf[20 + i] = Addr;
					} else {
						SendBuf[20 + i] = (byte) (~Addr);
					}
				}

				SendBuf[24] = 0x03;

				SendBuf[25] = CalXOR(SendBuf, 25);
				int nSendLen = 26;
				nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

				if (nRet != OK)
					return nRet;

				if (RecvBuf[6] != SendBuf[5])
					return ERR;
				if (RecvBuf[5] != 0x50)
					return RecvBuf[8];
			} else
				return Bad_Parameter;

		} else
			return Bad_Parameter;

		return OK;

	}

	/**
	 * Checks and maps the address like K720_S70ReadBlock and sends the 14-byte value frame with
	 * command 0x36.
	 */
	public synchronized int K720_S70Increment(byte MacAddr, byte SectorAddr,
			byte BlockAddr, byte _BlockData[]) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		byte NCH = 0x3c;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			if (BlockAddr >= 0 && BlockAddr <= 15) {
			} else
				return Bad_Parameter;

			if (SectorAddr >= 0 && SectorAddr <= 39) {
				byte Addr;
				if (SectorAddr >= 0 && SectorAddr <= 31) {
					if (BlockAddr <= 3) {
						Addr = (byte) (SectorAddr * 4 + BlockAddr);
					} else
						return Bad_Parameter;
				} else {
					Addr = (byte) ((SectorAddr - 32) * 16 + 128 + BlockAddr);
				}
				SendBuf[0] = STX;

				SendBuf[3] = 0x00;
				SendBuf[4] = 0x07;

				SendBuf[5] = NCH;

				SendBuf[6] = 0x36;

				SendBuf[7] = Addr;

				try {
					System.arraycopy(_BlockData, 0, SendBuf, 8, 4);
				} catch (Exception e) {
				}

				SendBuf[12] = 0x03;

				SendBuf[13] = CalXOR(SendBuf, 13);
				int nSendLen = 14;
				nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

				if (nRet != OK)
					return nRet;

				if (RecvBuf[6] != SendBuf[5])
					return ERR;

				if (RecvBuf[5] != 0x50)
					return RecvBuf[8];

			} else
				return Bad_Parameter;
		} else
			return Bad_Parameter;

		return OK;

	}

	/**
	 * Matches K720_S70Increment except for command 0x37.
	 */
	public synchronized int K720_S70Decrement(byte MacAddr, byte SectorAddr,
			byte BlockAddr, byte _BlockData[]) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		byte NCH = 0x3c;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			if (BlockAddr >= 0 && BlockAddr <= 15) {
			} else
				return Bad_Parameter;

			if (SectorAddr >= 0 && SectorAddr <= 39) {
				byte Addr;
				if (SectorAddr >= 0 && SectorAddr <= 31) {
					if (BlockAddr <= 3) {
						Addr = (byte) (SectorAddr * 4 + BlockAddr);
					} else
						return Bad_Parameter;
				} else {
					Addr = (byte) ((SectorAddr - 32) * 16 + 128 + BlockAddr);
				}
				SendBuf[0] = STX;

				SendBuf[3] = 0x00;
				SendBuf[4] = 0x07;

				SendBuf[5] = NCH;

				SendBuf[6] = 0x37;

				SendBuf[7] = Addr;

				try {
					System.arraycopy(_BlockData, 0, SendBuf, 8, 4);
				} catch (Exception e) {
				}

				SendBuf[12] = 0x03;

				SendBuf[13] = CalXOR(SendBuf, 13);
				int nSendLen = 14;
				nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

				if (nRet != OK)
					return nRet;

				if (RecvBuf[6] != SendBuf[5])
					return ERR;

				if (RecvBuf[5] != 0x50)
					return RecvBuf[8];
			} else
				return Bad_Parameter;
		} else
			return Bad_Parameter;

		return OK;

	}

	/**
	 * Sends command 0x38 with NCH 0x3c and keeps no reply data.
	 */
	public synchronized int K720_S70Halt(byte MacAddr) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		byte NCH = 0x3c;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;
			SendBuf[3] = 0x00;
			SendBuf[4] = 0x02;
			SendBuf[5] = NCH;
			SendBuf[6] = 0x38;
			SendBuf[7] = 0x03;
			SendBuf[8] = CalXOR(SendBuf, 8);

			int nSendLen = 9;
			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			if (RecvBuf[6] != SendBuf[5])
				return ERR;

			if (RecvBuf[5] != 0x50)
				return RecvBuf[8];

		} else
			return Bad_Parameter;

		return OK;

	}


	/**
	 * The UL methods use NCH 0x3d; this one sends command 0x30 and keeps no reply data.
	 */
	public synchronized int K720_ULDetectCard(byte MacAddr) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];

		byte NCH = 0x3d;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x02;

			SendBuf[5] = NCH;

			SendBuf[6] = 0x30;

			SendBuf[7] = 0x03;

			SendBuf[8] = CalXOR(SendBuf, 8);
			int nSendLen = 9;

			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			if (RecvBuf[6] != SendBuf[5])
				return ERR;

			if (RecvBuf[5] != 0x50)
				return RecvBuf[8];
		} else
			return Bad_Parameter;
		return OK;
	}

	/**
	 * Sends command 0x31 with NCH 0x3d; the ID is copied from reply index 8, as in the other
	 * GetCardID methods.
	 */
	public synchronized int K720_ULGetCardID(byte MacAddr, byte[] _CardID) {

		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];

		byte NCH = 0x3d;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x02;

			SendBuf[5] = NCH;

			SendBuf[6] = 0x31;

			SendBuf[7] = 0x03;

			SendBuf[8] = CalXOR(SendBuf, 8);
			int nSendLen = 9;
			int nRecvLen = 0;
			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			if (RecvBuf[6] != SendBuf[5])
				return ERR;

			if (RecvBuf[5] != 0x50)
				return RecvBuf[8];
			nRecvLen = Recvlen[0] - 10;

			try {
				System.arraycopy(RecvBuf, 8, _CardID, 0, nRecvLen);
			} catch (Exception e) {
			}

		} else
			return Bad_Parameter;
		return OK;

	}

	/**
	 * Sends command 0x32 with BlockAddr as given, with no range check and no mapping, and copies
	 * the reply data into _BlockData.
	 */
	public synchronized int K720_ULReadBlock(byte MacAddr, byte BlockAddr,
			byte[] _BlockData) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		byte NCH = 0x3d;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x03;

			SendBuf[5] = NCH;

			SendBuf[6] = 0x32;

			SendBuf[7] = BlockAddr;

			SendBuf[8] = 0x03;

			SendBuf[9] = CalXOR(SendBuf, 9);
			int nSendLen = 10;
			int nRecvLen = 0;
			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			if (RecvBuf[6] != SendBuf[5])
				return ERR;

			if (RecvBuf[5] != 0x50)
				return RecvBuf[8];
			nRecvLen = Recvlen[0] - 10;

			try {
				System.arraycopy(RecvBuf, 8, _BlockData, 0, nRecvLen);
			} catch (Exception e) {
			}

		} else
			return Bad_Parameter;
		return OK;

	}

	/**
	 * Sends NCH 0x3d with command 0x33, SectorAddr as the address byte and 16 data bytes, in the
	 * 26-byte layout of the block writes above. A short _BlockData leaves the data bytes zero.
	 */
	public synchronized int K720_WriteBlock(byte MacAddr, byte SectorAddr,
			byte _BlockData[]) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		byte NCH = 0x3d;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x13;

			SendBuf[5] = NCH;

			SendBuf[6] = 0x33;

			SendBuf[7] = SectorAddr;

			try {
				System.arraycopy(_BlockData, 0, SendBuf, 8, 16);
			} catch (Exception e) {
			}

			SendBuf[24] = 0x03;

			SendBuf[25] = CalXOR(SendBuf, 25);
			int nSendLen = 26;
			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			if (RecvBuf[6] != SendBuf[5])
				return ERR;

			if (RecvBuf[5] != 0x50)
				return RecvBuf[8];
		} else
			return Bad_Parameter;

		return OK;

	}


	/**
	 * The NCH 0x3d halt uses command 0x34, whereas the S50 and S70 halts use 0x38.
	 */
	public synchronized int K720_ULHalt(byte MacAddr) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];
		byte NCH = 0x3d;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x02;

			SendBuf[5] = NCH;

			SendBuf[6] = 0x34;

			SendBuf[7] = 0x03;

			SendBuf[8] = CalXOR(SendBuf, 8);
			int nSendLen = 9;
			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			if (RecvBuf[6] != SendBuf[5])
				return ERR;

			if (RecvBuf[5] != 0x50)
				return RecvBuf[8];

		} else
			return Bad_Parameter;
		return OK;

	}



	/**
	 * Sends command 0x30 with NCH 0x47 and returns the reply data in _Atr.
	 */
	public synchronized int K720_CPUCardPowerOn(byte MacAddr, byte[] _Atr) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];

		byte NCH = 0x47;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x02;

			SendBuf[5] = NCH;

			SendBuf[6] = 0x30;

			SendBuf[7] = 0x03;

			SendBuf[8] = CalXOR(SendBuf, 8);
			int nSendLen = 9;
			int nRecvLen = 0;
			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			if (RecvBuf[6] != SendBuf[5])
				return ERR;

			if (RecvBuf[5] != 0x50)
				return RecvBuf[8];
			// _Atr receives Recvlen[0] - 10 bytes from reply offset 8. If it is too short, nothing
			// is copied and OK is still returned.
			nRecvLen = Recvlen[0] - 10;
			try {
				System.arraycopy(RecvBuf, 8, _Atr, 0, nRecvLen);
			} catch (Exception e) {
			}

		} else
			return Bad_Parameter;
		return OK;

	}

	
	/**
	 * Wraps _dataLen APDU bytes after NCH 0x47, command 0x33, SCH and a two-byte APDU length. The
	 * outer length field counts those 5 bytes plus the APDU.
	 */
	public synchronized int K720_CPUAPDU(byte MacAddr, byte SCH, int _dataLen,
			byte _APDUData[], byte[] RCH, byte[] _exData, int[] _exdataLen) {
		byte[] SendBuf = new byte[500];
		byte[] RecvBuf = new byte[500];
		byte NCH = 0x47;
		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			// For _dataLen 300 the outer length is 305, sent as 0x01 0x31, and the inner length is
			// 0x01 0x2C. The 312-byte frame then goes out as four full packets and one carrying 56
			// bytes.
			SendBuf[3] = (byte) ((5 + _dataLen) / 256);
			SendBuf[4] = (byte) ((5 + _dataLen) % 256);

			SendBuf[5] = NCH;

			SendBuf[6] = 0x33;

			SendBuf[7] = SCH;

			SendBuf[8] = (byte) (_dataLen / 256);
			SendBuf[9] = (byte) (_dataLen % 256);
			// SendBuf has 500 bytes, so _dataLen can be at most 488, or the ETX and check-byte
			// writes throw ArrayIndexOutOfBoundsException. If _APDUData is shorter than _dataLen,
			// the copy is skipped and zeros take its place.
			try {
				System.arraycopy(_APDUData, 0, SendBuf, 10, _dataLen);
			} catch (Exception e) {
			}

			SendBuf[10 + _dataLen] = 0x03;

			SendBuf[11 + _dataLen] = CalXOR(SendBuf, 11 + _dataLen);

			int nSendLen = 12 + _dataLen;

			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			if (RecvBuf[6] != SendBuf[5])
				return ERR;

			if (RecvBuf[5] != 0x50)
				return RecvBuf[8];


			// Reply byte 8 goes to RCH, and the data from index 9 up to the byte before ETX, the
			// total minus 11 bytes, goes to _exData; a 17-byte reply gives 6 bytes. RCH and
			// _exdataLen are written before the copy, so if _exData is too short they hold the new
			// values while _exData is unchanged.
			try {
				RCH[0] = RecvBuf[8];
				_exdataLen[0] = Recvlen[0] - 11;
				System.arraycopy(RecvBuf, 9, _exData, 0, Recvlen[0] - 11);

			} catch (Exception e) {
			}

		} else
			return Bad_Parameter;
		return OK;

	}


	/**
	 * The caller supplies the whole payload, command bytes included. The frame is STX, the
	 * address, CmdLen as two bytes, p_Cmd, ETX and the check byte, CmdLen + 7 bytes in all.
	 */
	public synchronized int K720_SendCmd(byte MacAddr, byte[] p_Cmd, int CmdLen) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];

		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = (byte) (CmdLen / 256);
			SendBuf[4] = (byte) (CmdLen % 256);

			try {
				System.arraycopy(p_Cmd, 0, SendBuf, 5, CmdLen);
			} catch (Exception e) {
			}


			// SendBuf is 50 bytes, so a CmdLen above 43 makes this write or the check-byte write
			// throw ArrayIndexOutOfBoundsException.
			SendBuf[CmdLen + 5] = 0x03;

			SendBuf[CmdLen + 6] = CalXOR(SendBuf, CmdLen + 6);

			int nSendLen = CmdLen + 7;

			// Only the ACK and ENQ handshake runs; no reply frame is read, and the result is
			// whatever K720_AckEnq reports.
			nRet = K720_AckEnq(SendBuf, nSendLen);


		} else
			return Bad_Parameter;
		return nRet;
	}


	/**
	 * Sends 0x52 0x46 and, unlike the card commands, expects reply byte 6 to be 0x46 and byte 5 to
	 * be 0x53.
	 */
	public synchronized int K720_Query(byte MacAddr, byte[] StateInfo) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];

		int[] Recvlen = new int[2];
		int nRet;

		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x02;

			SendBuf[5] = 0x52;

			SendBuf[6] = (byte) 0x46;

			SendBuf[7] = 0x03;

			SendBuf[8] = CalXOR(SendBuf, 8);
			int nSendLen = 9;
			int nRecvLen = 0;
			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);
			if (nRet != OK)
				return nRet;

			// When byte 6 matches but byte 5 does not, the signed value of byte 8 is returned, as
			// in the card commands.
			if (RecvBuf[6] != 0x46)
				return ERR;

			if (RecvBuf[5] != 0x53)
				return RecvBuf[8];
			// Data starts one byte earlier than for the card commands, at index 7, and runs to the
			// byte before ETX, so the count is the total minus 9. A 14-byte reply gives 5 bytes,
			// indices 7..11.
			nRecvLen = Recvlen[0] - 9;
			try {
				System.arraycopy(RecvBuf, 7, StateInfo, 0, nRecvLen);

			} catch (Exception e) {
			}

		} else
			return Bad_Parameter;

		return OK;

	}


	/**
	 * Sends 0x41 0x50 but applies the same reply checks and copy rule as K720_Query.
	 */
	public synchronized int K720_SensorQuery(byte MacAddr, byte[] StateInfo) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];

		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x02;

			SendBuf[5] = 0x41;

			SendBuf[6] = (byte) 0x50;

			SendBuf[7] = 0x03;

			SendBuf[8] = CalXOR(SendBuf, 8);
			int nSendLen = 9;

			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			// The check is against the fixed 0x46, not against the 0x50 sent at index 6.
			if (RecvBuf[6] != 0x46)
				return ERR;

			if (RecvBuf[5] != 0x53)
				return RecvBuf[8];
			try {
				Log.e(TAG, "Recvlen[0] - 9 = " + (Recvlen[0] - 9));
				System.arraycopy(RecvBuf, 7, StateInfo, 0, Recvlen[0] - 9);
			} catch (Exception e) {
			}
		} else
			return Bad_Parameter;

		return OK;

	}

	/**
	 * Sends 0x46 0x52 and requires reply bytes 5 and 6 to equal the two bytes sent; when only byte
	 * 5 differs, byte 8 is returned.
	 */
	public synchronized int K720_CheckSetting(byte MacAddr, byte[] StateInfo) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];

		int[] Recvlen = new int[2];
		int nRet;
		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x02;

			SendBuf[5] = 0x46;

			SendBuf[6] = 0x52;

			SendBuf[7] = 0x03;

			SendBuf[8] = CalXOR(SendBuf, 8);
			int nSendLen = 9;

			nRet = SendAndRecvData(SendBuf, nSendLen, RecvBuf, Recvlen);

			if (nRet != OK)
				return nRet;

			if (RecvBuf[6] != SendBuf[6])
				return ERR;

			if (RecvBuf[5] != SendBuf[5])
				return RecvBuf[8];
			try {
				Log.e(TAG, "Recvlen[0] - 9 = " + (Recvlen[0] - 9));
				// Exactly 5 bytes are copied from index 7, whatever the reply length, so StateInfo
				// must hold at least 5 bytes; the logged length plays no part in the copy.
				System.arraycopy(RecvBuf, 7, StateInfo, 0, 5);
			} catch (Exception e) {
			}
		} else
			return Bad_Parameter;

		return OK;

	}


	/**
	 * Runs its own handshake rather than calling K720_AckEnq. The 64-byte SendBuf is written
	 * whole, the ACK read waits only 800 ms instead of ReadTimeOut, and the ENQ write must
	 * transfer all 64 bytes. No reply frame is read after ENQ.
	 */
	public synchronized int K720_AutoTestMac(byte MacAddr) {
		byte[] SendBuf = new byte[64];
		byte[] SendBuf1 = new byte[64];
		byte[] RecvBuf = new byte[100];

		int[] Recvlen = new int[2];
		int nRet;

		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x02;

			SendBuf[5] = (byte) 0x52;

			SendBuf[6] = 0x53;

			SendBuf[7] = 0x03;

			SendBuf[8] = CalXOR(SendBuf, 8);
			int nSendLen = 9;

			Log.e(TAG,
					"Send:"
							+ K720_Serial.ByteArrayToString(SendBuf, nSendLen));

			if (HidHandle == null)
				return HIDDEVICEHASCLOSED;
			// SendBuf is exactly one packet long, so it is written directly, with the zero bytes
			// after the check byte as padding.
			nRet = HidHandle.bulkTransfer(epOut, SendBuf, BulkTransfer_Length,
					2000);
			if (nRet != BulkTransfer_Length) {
				return SENDDATATIMEOUT;
			}

			// A reply that takes more than 800 ms to arrive ends the call with RECEIVEACKTIMEOUT.
			nRet = HidHandle.bulkTransfer(epIn, RecvBuf, BulkTransfer_Length,
					800);

			if (nRet < 0) {
				return RECEIVEACKTIMEOUT;
			}

			// 0x06 = ACK
			if (RecvBuf[0] != 6) {
				return ACKERR;
			
			}
			

			// 0x05 = ENQ
			SendBuf1[0] = 5;
			SendBuf1[1] = SendBuf[1];
			SendBuf1[2] = SendBuf[2];
			nRet = HidHandle.bulkTransfer(epOut, SendBuf1,
					BulkTransfer_Length, 2000);
			if (nRet != BulkTransfer_Length) {
				return SENDDATATIMEOUT;
			}

		} else
			return Bad_Parameter;
		return OK;

	}


	/**
	 * Sends 0x43 0x4E through K720_AckEnq, so the caller gets only the handshake result.
	 */
	public synchronized int K720_GetCountSum(byte MacAddr, byte[] StateInfo) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];

		int[] Recvlen = new int[2];
		int nRet;

		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x02;

			SendBuf[5] = 0x43;

			SendBuf[6] = 0x4E;

			SendBuf[7] = 0x03;

			SendBuf[8] = CalXOR(SendBuf, 8);
			int nSendLen = 9;
			nRet = K720_AckEnq(SendBuf, nSendLen);
			if (nRet != OK)
				return nRet;
			return OK;
		} else
			return Bad_Parameter;

	}


	/**
	 * Sends 0x43 0x4c through K720_AckEnq; the result reflects the handshake alone.
	 */
	public synchronized int K720_ClearSendCount(byte MacAddr, byte[] StateInfo) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];

		int[] Recvlen = new int[2];
		int nRet;

		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x02;

			SendBuf[5] = 0x43;

			SendBuf[6] = 0x4c;

			SendBuf[7] = 0x03;

			SendBuf[8] = CalXOR(SendBuf, 8);
			int nSendLen = 9;
			nRet = K720_AckEnq(SendBuf, nSendLen);
			if (nRet != OK)
				return nRet;
			return OK;
		} else
			return Bad_Parameter;


	}

	/**
	 * Sends 0x43 0x4c through K720_AckEnq and returns the handshake result.
	 */
	public synchronized int K720_ClearRecycleCount(byte MacAddr,
			byte[] StateInfo) {
		byte[] SendBuf = new byte[50];
		byte[] RecvBuf = new byte[100];

		int[] Recvlen = new int[2];
		int nRet;

		if (MacAddr >= 0 && MacAddr <= 15) {
			if (MacAddr >= 0 && MacAddr <= 9) {
				SendBuf[1] = 48;
				SendBuf[2] = (byte) (48 + MacAddr);
			}
			if (MacAddr >= 10 && MacAddr <= 15) {
				SendBuf[1] = 49;
				SendBuf[2] = (byte) (48 + MacAddr - 10);
			}

			SendBuf[0] = STX;

			SendBuf[3] = 0x00;
			SendBuf[4] = 0x02;

			SendBuf[5] = 0x43;

			SendBuf[6] = 0x4c;


			SendBuf[7] = 0x03;

			SendBuf[8] = CalXOR(SendBuf, 8);
			int nSendLen = 9;
			nRet = K720_AckEnq(SendBuf, nSendLen);
			if (nRet != OK)
				return nRet;
			return OK;

		} else
			return Bad_Parameter;

	}



}
