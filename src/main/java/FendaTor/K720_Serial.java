/*
 * Drives a device at address 0–15 over one serial port with framed commands: STX, two ASCII
 * address digits, a big-endian payload length, the payload, ETX and an XOR byte. Most public
 * commands write their frame with SendData, start a hex trace in RecordInfo[0], then let
 * CommandEX_Addr wait for ACK, answer ENQ and read the reply; the reply's echo byte and status
 * byte decide the result. The port lives in static fields set by open and cleared by
 * K720_CommClose, and while it is closed the exchanges return Bad_CommOpen. Card-moving routines
 * pair K720_SendCmd with K720_SensorQuery polling at m_MacAddr.
 */
package FendaTor;

import android.content.Context;

import android_ttceserialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

/**
 * Every field is static, so all instances share one port, one pair of streams and one m_MacAddr.
 * The public commands are synchronized on the instance, so calls through the same object run one
 * at a time. Java monitors are reentrant, which lets the card-moving routines call
 * K720_SensorQuery and K720_SendCmd from inside their own lock. The static helpers and open take
 * no lock of their own.
 */
public class K720_Serial {
		
	//Return Code
	static int ERR = -1;
	/**
	 * Success value for every helper and command. Many callers compare against the literal 0
	 * instead, which is the same value.
	 */
	static int OK = 0;	
	static int NOCARD = 1;
	static int ERRCARD = 2;
	static int ERRRDCARD = 3;
	static int ERRWRCARD = 4;
	static int ERRCARDSEC = 5;
	static int ERRCARDKEY = 6;
	static int ERRCARDLOCKED = 7;
	static int ERRMSG = 8;
	static int ERRRFCARD = 9;	
	static int ERRFORMAT = 10;
	static int ERROVERFLOW = 11;
	static int UNKNOWCARD = 12;		
	static int ERRCARDPOSITION = 14;	
	
	
	//Commication Protocol
	static int PAC_ADDRESS = 1021;
	/**
	 * Sent by the host after the device has ACKed a frame, followed by the two address digits, to
	 * ask for the pending reply; see K720_AckEnq and CommandEX_Addr. K720_AutoTestMac also sends
	 * it.
	 */
	static byte ENQ = 0x05;  
	/**
	 * Expected as the first of the three acknowledgement bytes after each frame. The received byte
	 * is widened to int for the comparison, and 0x06 matches directly because it is below 0x80.
	 */
	static int ACK = 0x06;
	/**
	 * When the first acknowledgement byte equals this, the exchange helpers return -11 at once,
	 * without sending ENQ. No named constant holds -11.
	 */
	static int NAK = 0x15;
	 
	static byte EOT = 0x04;
	static int CAN = 0x18;
	/**
	 * Written at index 0 of every outgoing frame and required at index 0 of the reply header; a
	 * different first header byte makes CommandEX_Addr return Bad_CheckSTX.
	 */
	static byte STX = 0x02;
	/**
	 * The frame builders write the literal 0x03 for ETX rather than reading this field. Both are
	 * the same value, so every frame ends with ETX and then the XOR byte.
	 */
	static int ETX = 0x03;
	static int US = 0x1F;

	/**
	 * ErrorCode lists -3 only in its LanguageFlag 0 table; in the second table it falls to the
	 * default text.
	 */
	static int JINKA_TIMEOUT = -3;		
	
//Parameter Return
	static int Bad_CommOpen = -101;
	/**
	 * Port error codes. ErrorCode has a text for each of these in both tables, except -999 and
	 * -998, which only the first table lists.
	 */
	static int Bad_CommSet = -102;
	static int Bad_CommTimeouts = -999;
	static int Bad_CommQueue = -998;
	static int Bad_CommClose = -105;
	static int Bad_SendByte = -106;
	/**
	 * Returned by SendData for any IOException, whether it comes from the flush, the discard read
	 * or a write.
	 */
	static int Bad_SendData_Len = -107; 
	/**
	 * Returned by ReceiveData on a wait timeout, on a read loop that needs more than five calls,
	 * on a request of zero bytes or fewer, on an IOException, or on an interrupt.
	 */
	static int Bad_ReceiveData_ReadFile = -103;
	/**
	 * Returned by CommandEX_Addr when the reply header declares more bytes than its scratch buffer
	 * or the caller's receive array can take.
	 */
	static int Bad_ReceiveData_Len = -104;
	/**
	 * Returned for an address outside 0–15, for a sector or block out of range where a method
	 * checks them, for a UID or data array too short to copy, for an unknown K720_MoveCard type,
	 * and for a reply with status 'N' and a zero code byte.
	 */
	static int Bad_Parameter = -200;
	/**
	 * Returned when the first acknowledgement byte is neither ACK nor NAK. In K720_AutoTestMac it
	 * is returned for any byte other than ACK.
	 */
	static int Bad_CheckAck = -120;
	static int Bad_CheckSTX = -121;
	static int Bad_HaveNoRight = -122;


	
	//Device Return
	static int CardBoxEmpty = 0xA0;
	/**
	 * Returned by K720_RetainToCardBox when bit 0x08 of sensor byte 2 is set before anything is
	 * moved.
	 */
	static int CardBoxFull = 0xA1;
	static int RetainBoxFull = 0xA2;
	/**
	 * HaveCard: K720_SendCard found a card already in the channel. HaveNoCard: an eject or retain
	 * found no card to move.
	 */
	static int HaveCard = 0xA3;
	static int HaveNoCard = 0xA4;
	/**
	 * Returned when the sensor state a move waits for is not seen within its timeout. The last
	 * status read decides.
	 */
	static int MoveCardTimeOut = 0xA5;
	/**
	 * Returned only by K720_RetainToCardBox, when the card it takes in does not reach position
	 * within EnterTimeOut.
	 */
	static int EnterCardTimeOut = 0xA6;
	
	
	//Wait Card Time
	static int SendCard_Time = 15000;
	/**
	 * Timeouts in milliseconds used by K720_MoveCard: 15000 for K720_SendCard, and 4000 for both
	 * eject types and both retain paths.
	 */
	static int EjectCard_Time = 4000;
	static int RetainCard_Time = 4000;
	
	//System Status
	static byte IDLE = 0x30;
	/**
	 * System-status bytes written to DeviceStatus[0] by K720_CheckCardPosition. Every status group
	 * starts at 0x30, so the same value means different things in different groups, and a byte
	 * only has meaning next to the array it was written to.
	 */
	static byte FAULT = 0x31;
	static byte READY_FAILED = 0x32;
	static byte SENDINGCARD = 0x33;
	static byte RETAININGCARD = 0x34;
	static byte SENDCARD_FAILED = 0x35;
	static byte RETAINCARD_FAILED = 0x36;
	
	//MCL Status
	static byte  OVERLAP =0x30;
	/**
	 * Channel-status bytes for TransportStatus[0]. JAM here and FAULT above have the same value,
	 * 0x31.
	 */
	static byte  JAM = 0x31; 
	static byte  MEDIAPRESENT = 0x32;
	static byte  MEDIANOTPRESENT = 0x33;
	static byte  MEDIAENTERING = 0x34;
	
	
	//CardBox Status 
	static byte  CARDBOXEMPTY = 0x30;
	/**
	 * Card-box status bytes for CardBoxStatus[0]. K720_CheckCardPosition picks one from bits of
	 * sensor bytes 0, 2 and 3.
	 */
	static byte  CARDBOXLESS = 0x31; 
	static byte  CARDBOXMORE = 0x32;
	static byte  CARDBOXNOTFULL = 0x33;
	static byte  CARDBOXFULL = 0x34;
	
	//RetainBox Status 
	static byte  RETAINBOXNOTFULL = 0x30;
	/**
	 * Retain-box status for RetainBoxStatus[0]. It is full when bit 0x08 of sensor byte 0 is set
	 * and not full otherwise.
	 */
	static byte  RETAINBOXFULL = 0x31; 

	/**
	 * Returned by K720_GetDllVersion without any I/O. The device's own version comes from
	 * K720_GetVersion.
	 */
	private static String VERSION = "K720_Dll_Andriod_V1.0.0";
	/**
	 * Null until open succeeds, and null again after K720_CommClose. The next open replaces it.
	 */
	private static SerialPort open_Serial = null;
	/**
	 * Both stream fields are checked for null before each send or receive, so a command on a
	 * closed port returns Bad_CommOpen instead of throwing.
	 */
	private static InputStream mInputStream = null;
	private static OutputStream mOutputStream = null;
	
	/**
	 * Read only by open, for LogUtil.init when Debug is true. CopyContext must be called before
	 * the port is opened for that init to get a context.
	 */
	private static Context contex = null;
	private static String TAG = "Serial Data";
	/**
	 * Log tags: TAG for raw send and receive data, TAG1 for the lines that log a command's call
	 * and result.
	 */
	private static String TAG1 = "Call Function";
	
	/**
	 * Guards every LogUtil call. While it is false, the only traces left are the TX and RX hex
	 * lines that SendData and ReceiveData print to System.out, and the RecordInfo text.
	 */
	private static boolean Debug = false;
	
	/**
	 * Address used by the card-moving routines and K720_CheckCardPosition, which take no address
	 * parameter. It stays 0 until K720_AutoTestMac succeeds, and then holds the address of that
	 * call.
	 */
	public static byte m_MacAddr = (byte)0x00; //Current device address	
	
	
	//Store the application context
	public static void CopyContext(Context contex1)
	{
		// Only stores the reference; nothing is checked here, and open uses it later.
		contex = contex1;
	}
	
	//Open Communication port 	
	public static void open(String StrPort, int Baudate)throws SecurityException, IOException,InvalidParameterException  
	{		
		// A port left open by an earlier call is closed first, so its descriptor is released.
		if(open_Serial != null)
			open_Serial.close();
		// Errors from SerialPort construction propagate as declared, and the K720_CommOpen
		// wrappers turn each one into Bad_CommOpen. The stream fields are taken from the new port
		// only after construction returns.
		open_Serial = new SerialPort(new File(StrPort), Baudate, 0);
		mOutputStream = open_Serial.getOutputStream();
		mInputStream = open_Serial.getInputStream();
		if(Debug)
		{
			LogUtil.init(contex,true,5);
		}
	}
	
	/**
	 * Copies RecvLen bytes from RecvBuf, starting at offset, into Data, starting at Datalen. A
	 * negative count is taken as an unsigned byte by adding 0x100, so -1 copies 255 bytes and -16
	 * copies 240, while 0 copies nothing. Neither array is bounds-checked beforehand, so callers
	 * must size them; an overrun throws ArrayIndexOutOfBoundsException from the loop.
	 */
	private static void CopyArray(byte Data[], int Datalen, byte RecvBuf[], int offset, int RecvLen  )
	{
		int RLength = 0;
		
		if(RecvLen < 0)
			RLength = RecvLen + 0x100;
		else
			RLength = RecvLen;
		
		
		for(int i =0; i< RLength; i++){
			Data[Datalen + i] = RecvBuf[offset+i];
		}
	}
	
		
	/************************************************************************************************************
	//Function:API sent comand	
	//SendData:Send data
	//SendLength:Send the length of data, byte length
	//Return value	
	//	OK :0
	//	Other value: false			
	************************************************************************************************************/
	private static int SendData(byte Send_Data[], int SendLength)
	{
		int i;
		int Length;
		int re=0;
		
		// Both streams must exist, meaning the port was opened and not closed since. Otherwise
		// nothing is written.
		if( mInputStream==null|| mOutputStream==null){
			return Bad_CommOpen;
		}
		
		// Same rule as CopyArray: a negative length, as from a byte value, becomes length + 256,
		// so (byte)0x80 sends 128 bytes.
		if(SendLength < 0)
			Length = SendLength + 0x100;
		else
			Length = SendLength;

		try {	
			// The output is flushed first, then whatever input is already waiting is dropped, so
			// leftover bytes from an earlier exchange cannot be read as the ACK to this frame.
			mOutputStream.flush();
			//Discard any stale input before sending
			int available = mInputStream.available();
			// The scratch buffer is 2048 bytes larger than the available count, so one read takes
			// everything already buffered; those bytes are then discarded.
			if(available>0){
				byte []temp = new byte[2048+available];
				re = mInputStream.read(temp, 0, temp.length);
			}
			
			
			// Writes the first Length bytes of Send_Data one at a time, so the array must hold at
			// least that many.
			for(i = 0; i < Length; i++)
			{				
				mOutputStream.write(Send_Data[i]);
			}	
			
			if(Debug){
				LogUtil.i(TAG, "Send Data: " + ByteArrayToString(Send_Data,Length));
			}
			// Printed to System.out for every frame, whatever the value of Debug.
			System.out.println("TX:"+ByteArrayToString(Send_Data,Length));
							
		} catch (IOException e) {			
			e.printStackTrace();
			// A failure while flushing, discarding or writing returns Bad_SendData_Len. Part of
			// the frame may already have gone out by then.
			return Bad_SendData_Len;
		}

		return OK;
	}


	/************************************************************************************************************
	//Function: API receiving	
	//RecvData: Receive data
	//Recvlength: Receiving the length of data, byte length
	//Return value			
	// 	OK :0
	//	Other value: false			
	************************************************************************************************************/	
	private static int ReceiveData(byte RecvData[], int Recvlength)
	{
		// Reads exactly Recvlength bytes into RecvData from index 0. It first polls available()
		// every 10 ms until the whole count is buffered and only then reads, so a short frame is
		// never half-consumed. A Recvlength of 0 or less returns Bad_ReceiveData_ReadFile, because
		// the Sum test below then sees fewer than 1 byte.
		int Length,Sum;

		if( mInputStream==null|| mOutputStream==null){
			return Bad_CommOpen;
		}

		// count first counts the empty polls; once the data is buffered it is reset and counts
		// read calls instead.
		int count=0;
		try {
			
			for(;;)
			{
				if(mInputStream.available() >= Recvlength)	
				{
					count=0;
					Sum = 0;	
					for(;;)
					{						
						if(Sum >= Recvlength)
						{
							break;
						}					
						// read may return fewer bytes than asked for. Sum advances by what was
						// read, and the next call asks for the rest at that offset.
						Length  = mInputStream.read(RecvData,Sum,Recvlength-Sum);						
						Sum+= Length;
						
						count++;
						// More than five read calls for one request counts as a failure, even
						// though the data was reported available.
						if (count>5) 
						{
							return Bad_ReceiveData_ReadFile;
						}
					}
					
					
					if(Sum < 1)
					{
						return Bad_ReceiveData_ReadFile;
					}
					else
					{
						if(Debug)
							LogUtil.i(TAG, "Recv Data: " + ByteArrayToString(RecvData,Recvlength));			
						System.out.println("RX:"+ByteArrayToString(RecvData,Recvlength));
						break;
					}								
				}
				// Each empty poll costs 10 ms. After 201 of them, about two seconds, the wait ends
				// with Bad_ReceiveData_ReadFile.
				Thread.sleep(10);
				count++;
				if (count>200) 
				{
					count=0;
					return Bad_ReceiveData_ReadFile;
				}
			}			
			

		} 
		catch (IOException e) 
		{ 		
			e.printStackTrace();
			return Bad_ReceiveData_ReadFile;
		} catch (InterruptedException e) {			
			e.printStackTrace();
			// The interrupt flag is set again after the catch, so the caller's thread still shows
			// it was interrupted.
			Thread.currentThread().interrupt();
			return Bad_ReceiveData_ReadFile;
		}

		return OK;
	}
	
	/**
	 * Same logic as ReceiveData with a much shorter wait and no RX print. It gives up after six
	 * empty 10 ms polls, about 60 ms. K720_AutoTestMac uses it for the three acknowledgement
	 * bytes.
	 */
	private static int ReceiveDatatest(byte RecvData[], int Recvlength)
	{
		int Length,Sum;
		
		if( mInputStream==null|| mOutputStream==null){
			return Bad_CommOpen;
		}
		
		int count=0;
		try {
			
			for(;;)
			{
				if(mInputStream.available() >= Recvlength)	
				{
					count=0;
					Sum = 0;	
					for(;;)
					{						
						if(Sum >= Recvlength)
						{
							break;
						}					
						Length  = mInputStream.read(RecvData,Sum,Recvlength-Sum);						
						Sum+= Length;
						
						count++;
						if (count>5) 
						{
							return Bad_ReceiveData_ReadFile;
						}
					}
					
					
					if(Sum < 1)
					{
						return Bad_ReceiveData_ReadFile;
					}
					else
					{
						if(Debug)
							LogUtil.i(TAG, "Recv Data: " + ByteArrayToString(RecvData,Recvlength));			
						break;
					}								
				}
				Thread.sleep(10);
				count++;
				// Here the limit is count > 5, so the sixth empty poll ends the wait.
				if (count>5) 
				{
					count=0;
					return Bad_ReceiveData_ReadFile;
				}
			}			
			
			
		} 
		catch (IOException e) 
		{ 		
			e.printStackTrace();
			return Bad_ReceiveData_ReadFile;
		} catch (InterruptedException e) {			
			e.printStackTrace();
			Thread.currentThread().interrupt();
			return Bad_ReceiveData_ReadFile;
		}
		
		return OK;
	}

	//Calculate the XOR
	private static byte CalXOR(byte Data[], int length)
	{
		// XOR of the first length bytes, or 0 when length is 0. Frames store it right after ETX,
		// computed over STX through ETX. Example: 02 30 30 00 02 3B 30 03 gives 0x08, so that
		// frame is sent as 02 30 30 00 02 3B 30 03 08.
		byte XORValue = 0;

		for(int i=0; i<length; i++)		
			XORValue ^= Data[i];

		return XORValue;
	}


	public static String ByteToString(byte[] by, int len)
	{
		String str = "";
		char ch='0';

		for(int i=0; i<len; i++)
		{
			ch = (char)by[i];
			str += ch;				
		}

		return str;
	}
	
	
	/**
	 * Two uppercase hex digits for one byte. Masking with 0xFF first turns the signed byte into
	 * 0–255, so (byte)0xAB gives "AB" rather than a negative number, and a single digit is padded,
	 * so 0x05 gives "05".
	 */
	public static String ByteToString(byte by)
	{
		String str = "";
		String stemp;

		stemp = Integer.toHexString(by & 0xFF);	
		if(stemp.length()==1)
			stemp = "0"+stemp;

		str += stemp.toUpperCase();
		return str;
	}
	
	/**
	 * Hex of the first length bytes with no separators, two digits each, so {0x02, 0x0A} gives
	 * "020A". Used for the TX/RX console lines and the debug logs; length must not exceed the
	 * array size.
	 */
	public static String ByteArrayToString(byte []by, int length) 
	{
		String str="",temp;

		for(int i=0; i< length; i++)
		{	
			temp = Integer.toHexString(by[i] & 0xFF);		
			if(temp.length()==1)
				temp ="0"+temp;

			str += temp.toUpperCase();
		}

		return str;
	}
	
	//Check 3 ACK/ENQ data;
	private static int K720_AckEnq(byte MacAddr, String RecordInfo[])
	{
		// Finishes a K720_SendCmd exchange: it reads the three acknowledgement bytes and, on ACK,
		// answers with ENQ and the address digits. No reply frame is read. RecordInfo[0] must
		// already hold the caller's TX line, because the RX and TX lines are appended to it.
		byte[] SendBuf = new byte[3];
		byte[] Address = new byte[2];
		byte[] RecvBuf = new byte[10];
		int re = 0;

		if(mInputStream==null|| mOutputStream ==null)
			return Bad_CommOpen;

		// Negative bytes and values above 15 are rejected before any read or write.
		if(MacAddr < 0 || MacAddr > 15)
			return Bad_Parameter;	


		// The address goes out as two ASCII digits: 0–9 as '0' then '0'+n, and 10–15 as '1' then
		// '0'+(n−10). So 7 is sent as 30 37 and 12 as 31 32.
		if(MacAddr >= 0 && MacAddr<=9)
		{
			Address[0] = '0';
			Address[1] = (byte) ('0'+MacAddr);
		}
		else
		{
			Address[0] = '1';
			Address[1] = (byte) ('0'+MacAddr-10);
		}

		// Exactly three bytes are read. Only the first is judged; the other two are logged but not
		// checked.
		re = ReceiveData(RecvBuf, 3);
		if(re !=OK)
		{
			return re;	
		}

		RecordInfo[0] += "RX: ";
		RecordInfo[0] += ByteToString(RecvBuf[0]);
		RecordInfo[0] += ByteToString(RecvBuf[1]);
		RecordInfo[0] += ByteToString(RecvBuf[2]);
		RecordInfo[0] += "\r\n";

		// A NAK returns -11 before ENQ is sent, and any byte other than ACK or NAK gives
		// Bad_CheckAck.
		if(RecvBuf[0] == NAK)
		{
			re = -11;
			return re;
		}
		else if(RecvBuf[0] != ACK)
		{
			re = Bad_CheckAck;
			return re;	
		}


		SendBuf[0] = ENQ;
		SendBuf[1] = Address[0];
		SendBuf[2] = Address[1];
		// ENQ with the same address digits. A write failure returns SendData's code and skips the
		// TX line.
		re = SendData(SendBuf, 3);		
		if(re != OK)
		{
			return re;	
		}

		RecordInfo[0] += "TX: ";
		RecordInfo[0] += ByteToString(SendBuf[0]);
		RecordInfo[0] += ByteToString(SendBuf[1]);
		RecordInfo[0] += ByteToString(SendBuf[2]);
		RecordInfo[0] += "\r\n";

		return OK;
	}


	/**
	 * Completes an exchange after the caller has written its frame. It runs the same ACK check and
	 * ENQ as K720_AckEnq, waits 30 ms, and reads the 5-byte reply header. After checking STX and
	 * the address echo, it reads the payload plus ETX and XOR, assembles the whole frame in
	 * RecvByte, and puts its length in Recvlength[0]. RX and TX lines are appended to
	 * RecordInfo[0] at each step.
	 */
	private static int CommandEX_Addr(byte MacAddr,byte[]RecvByte, int[]Recvlength, String RecordInfo[])
	{
		byte[] Temp = new byte[4];
		byte[] Address = new byte[2];
		// Scratch space for each read. The payload read is bounded by these 500 bytes and by the
		// size of RecvByte, as checked below.
		byte[] RecvBuf = new byte[500];
		int Length,re = 0;

		if(mInputStream ==null|| mOutputStream ==null)
			return Bad_CommOpen;

		if(MacAddr < 0 || MacAddr > 15)
			return Bad_Parameter;	

		if(MacAddr >= 0 && MacAddr<=9)
		{
			Address[0] = '0';
			Address[1] = (byte) ('0'+MacAddr);
		}
		else
		{
			Address[0] = '1';
			Address[1] = (byte) ('0'+MacAddr-10);
		}

		// Three acknowledgement bytes, as in K720_AckEnq. Only the first is judged.
		re = ReceiveData(RecvBuf, 3);
		if(re !=OK)
		{
			return re;	
		}

		RecordInfo[0] += "RX: ";
		RecordInfo[0] += ByteToString(RecvBuf[0]);
		RecordInfo[0] += ByteToString(RecvBuf[1]);
		RecordInfo[0] += ByteToString(RecvBuf[2]);
		RecordInfo[0] += "\r\n";



		if(RecvBuf[0] == NAK)
		{
			re = -11;
			return re;
		}
		else if(RecvBuf[0] != ACK)
		{
			re = Bad_CheckAck;
			return re;	
		}


		Temp[0] = ENQ;
		Temp[1] = Address[0];
		Temp[2] = Address[1];
		re = SendData(Temp, 3);	
		if(re != OK)
		{
			return re;	
		}

		RecordInfo[0] += "TX: ";
		RecordInfo[0] += ByteToString(Temp[0]);
		RecordInfo[0] += ByteToString(Temp[1]);
		RecordInfo[0] += ByteToString(Temp[2]);
		RecordInfo[0] += "\r\n";

		try {
			// Pause after ENQ before polling for the header. An interrupt is printed and the
			// exchange goes on.
			Thread.sleep(30);
		} catch (InterruptedException e) {			
			e.printStackTrace();
		}

		// The header is STX, the two address digits, then the payload length, high byte first.
		re = ReceiveData(RecvBuf, 5);
		if(re !=OK)
		{
			RecordInfo[0] += "RX: ";
			for(int i = 0; i<5;i++)
			{
				RecordInfo[0] += ByteToString(RecvBuf[i]);
			}
			RecordInfo[0] += "\r\n";

			return re;	
		}

		if(RecvBuf[0] != STX)
		{
			RecordInfo[0] += "RX: ";
			for(int i = 0; i<5;i++)
			{
				RecordInfo[0] += ByteToString(RecvBuf[i]);
			}
			RecordInfo[0] += "\r\n";

			return Bad_CheckSTX;
		}


		// The device must echo the same two address digits; a reply from another address returns
		// ERR.
		if(RecvBuf[1] != Address[0] || RecvBuf[2] != Address[1] )
		{
			RecordInfo[0] += "RX: ";
			for(int i = 0; i<5;i++)
			{
				RecordInfo[0] += ByteToString(RecvBuf[i]);
			}
			RecordInfo[0] += "\r\n";

			return ERR;
		}

		//STX Address(2) Length(2), then Length data bytes followed by ETX and XOR

		Length = (RecvBuf[3] & 0xFF)*256 + (RecvBuf[4] & 0xFF)+2;
		// Length is the declared payload length plus 2 for the trailing ETX and XOR. Example:
		// header 02 30 30 00 07 gives 7 + 2 = 9 bytes still to read and a 14-byte frame. The test
		// keeps the read inside RecvBuf and the copy at offset 5 inside RecvByte; with the usual
		// 40-byte RecvByte, payloads over 33 bytes are refused.
		if(Length > RecvBuf.length || Length + 5 > RecvByte.length)
		{
			RecordInfo[0] += "RX: ";
			for(int i = 0; i<5;i++)
			{
				RecordInfo[0] += ByteToString(RecvBuf[i]);
			}
			RecordInfo[0] += "\r\n";

			return Bad_ReceiveData_Len;
		}
		// The header is saved now because the next read overwrites RecvBuf from index 0.
		CopyArray(RecvByte, 0, RecvBuf, 0, 5);

		re = ReceiveData(RecvBuf, Length);
		if(re !=OK)
		{
			return re;	
		}

		// Payload, ETX and XOR follow the header, so payload byte k sits at RecvByte[5+k]. Callers
		// read the status at index 5, the echoed command byte at 6, and data from 8.
		CopyArray(RecvByte, 5, RecvBuf, 0, Length);

		RecordInfo[0] += "RX: ";
		for(int i = 0; i<Length + 5;i++)
		{
			RecordInfo[0] += ByteToString(RecvByte[i]);
		}
		RecordInfo[0] += "\r\n";

		// Whole frame length, header and trailer included. Callers take msgDataLen[0] − 10 as the
		// number of data bytes from index 8; for example, 14 − 10 = 4.
		Recvlength[0] = Length + 5;	
		return OK;
	}
	
	
	/************************************************************************************************************
	//Function Section
	************************************************************************************************************/
	//Comminication
	public synchronized int K720_CommOpen(String StrPort)
	{
		int re = OK;	
		
		try
		{
			// The baud rate is fixed at 9600 here. Open errors give Bad_CommOpen.
			open(StrPort,9600);	
			if(Debug)
				LogUtil.i(TAG1, "K720_CommOpen("+StrPort+")");
		}
		catch (InvalidParameterException e)
		{
			re = Bad_CommOpen;
			e.printStackTrace();
		}
		catch (SecurityException e) 
		{
			re = Bad_CommOpen;
			e.printStackTrace();
		}

		catch (IOException e) 
		{
			re = Bad_CommOpen;
			e.printStackTrace();
		}

		// OK means open returned normally. The port then stays open for every command until
		// K720_CommClose or the next open.
		return re;
	}
	

	
	/**
	 * Same as K720_CommOpen but with the caller's baud rate. Each failure is also printed to
	 * System.out with the kind of exception.
	 */
	public synchronized int K720_CommOpenWithBaud(String StrPort,int Baudate)
	{
		
		int re = OK;
		
		try
		{
			open(StrPort,Baudate);
			
			if(Debug)
				LogUtil.i(TAG1, "K720_CommOpenWithBaud("+StrPort+", "+Baudate+")");			
		}
		catch (InvalidParameterException e)
		{
			re = Bad_CommOpen;
			System.out.println("Open InvalidParameterException");
			e.printStackTrace();
		}
		catch (SecurityException e) 
		{
			re = Bad_CommOpen;
			System.out.println("Open SecurityException");
			e.printStackTrace();
		}

		catch (IOException e) 
		{
			re = Bad_CommOpen;
			System.out.println("Open IOException");
			e.printStackTrace();
		}

		return re;
	}
	
	/**
	 * Closing when no port is open only clears the fields again and still returns OK.
	 */
	public synchronized int K720_CommClose()
	{	
		if(open_Serial != null)
		{
			open_Serial.close();
		}
		if(Debug)
			LogUtil.i(TAG1, "K720_CommClose()");
		
		// The stream fields are cleared too, so the send and receive paths see a closed port.
		open_Serial = null;
		mInputStream = null;
		mOutputStream = null;
	    
		return OK; 
	}
	
	/**
	 * Writes the fixed library version into strVersion[0] without any I/O, so it works before the
	 * port is opened. strVersion needs at least one slot.
	 */
	public synchronized int K720_GetDllVersion(String []strVersion)
	{
		strVersion[0] = VERSION;		
		
		return OK;	
	}

	
/*===========================================================================

S50 Section

===========================================================================*/


//Card detection
/*===============================================================================================================
Function: K720_S50DetectCard
Function explains: detect whether there is a card on the sensing position
===============================================================================================================*/
public synchronized int K720_S50DetectCard(byte MacAddr, String[] RecordInfo)
	{
	// Builds a 9-byte frame: STX, address digits, length 00 02, two command bytes, ETX and XOR.
	// For address 0 the bytes are 02 30 30 00 02 3B 30 03 08.
	byte[] SendBuf = new byte[10];
	byte[] RecvBuf = new byte[40];
	int[] msgDataLen = new int[2];
	int nRet;
	int nSendLen=0;


	SendBuf[0] =  STX;   //STX

	// The address check runs after STX is written but before anything is sent.
	if(MacAddr < 0 || MacAddr > 15)
	{
		if(Debug)
			LogUtil.i(TAG1, "K720_S50DetectCard("+MacAddr+", RecordInfo) return Bad_Parameter");
		return Bad_Parameter;
	}

		if(MacAddr >= 0 && MacAddr<=9)
		{
			SendBuf[1] = '0';
			SendBuf[2] = (byte) ('0'+MacAddr);
		}
		else
		{
			SendBuf[1] = '1';
			SendBuf[2] = (byte) ('0'+MacAddr-10);
		}

	SendBuf[3] = 0;

		// The length field counts only the bytes between it and ETX, which here are the two
		// command bytes.
		SendBuf[4] =  2;  //Length
		SendBuf[5] =  0x3B;  //Command
		SendBuf[6] =  0x30;  

	SendBuf[7] =0x03;   //ETX

		// XOR over indexes 0–7, STX through ETX; the frame is then 9 bytes long.
		SendBuf[8] =  CalXOR(SendBuf, 8);   //XOR
		nSendLen = 9;


		nRet = SendData(SendBuf, 9);

		if(nRet !=OK)
		{
			if(Debug)
				LogUtil.i(TAG1, "K720_S50DetectCard("+MacAddr+", RecordInfo)->SendData return "+nRet);
			return nRet;
		}

			//Build return data
			RecordInfo[0] = "TX: ";
			// RecordInfo[0] is replaced here, which starts a fresh trace for this call;
			// CommandEX_Addr appends its RX and TX lines to it. A send failure returns before this
			// point and leaves RecordInfo as it was.
			for(int i = 0;i< nSendLen ;i++)
				RecordInfo[0] += ByteToString(SendBuf[i]);
							
			RecordInfo[0] += "\r\n";

			// Runs the handshake and reads the reply into the 40-byte RecvBuf. A reply declaring
			// more than 33 payload bytes gives Bad_ReceiveData_Len.
			nRet = CommandEX_Addr( MacAddr, RecvBuf, msgDataLen, RecordInfo);	
			if(nRet != 0  )
			{
				if(Debug)
					LogUtil.i(TAG1, "K720_S50DetectCard("+MacAddr+", RecordInfo)->CommandEX_Addr return "+nRet);
				return nRet;
			}

			// The reply echoes the first command byte at index 6; a reply to a different command
			// gives ERR.
			if(RecvBuf[6] != SendBuf[5])
			{
				
				if(Debug)
					LogUtil.i(TAG1, "K720_S50DetectCard("+MacAddr+", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");				

				return ERR;
			}

	// 0x4E and 0x50 are the same bytes that later methods write as 'N' and 'P'. Status 'N' with
	// code byte 0 means a rejected parameter, and 'P' means success. Any other status returns the
	// code byte at index 8.
	if(RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00)
	{
		nRet = Bad_Parameter;
		if(Debug)
			LogUtil.i(TAG1, "K720_S50DetectCard("+MacAddr+", RecordInfo) return Bad_Parameter");
	}
	else if(RecvBuf[5] == 0x50)
	{
		if(Debug)
			LogUtil.i(TAG1, "K720_S50DetectCard("+MacAddr+", RecordInfo) return OK");
				nRet = OK;
	}
	else
	{
		if(Debug)
			LogUtil.i(TAG1, "K720_S50DetectCard("+MacAddr+", RecordInfo) return "+RecvBuf[8]);
				// Also reached by 'N' with a nonzero code byte, which is returned as it is.
				nRet = RecvBuf[8];
			}

			
	return nRet;	

}



    /**
     * Same exchange as K720_S50DetectCard, with 0x31 as the second command byte. On success the
     * data bytes from index 8 are copied into CardID.
     */
    public synchronized int K720_S50GetCardID(byte MacAddr, byte[] CardID, String[] RecordInfo) {
        int nSendLen;
        byte byXOR;
        int nRet;
        int[] msgDataLen = new int[2];
        byte[] SendBuf = new byte[10];
        byte[] RecvBuf = new byte[40];

        SendBuf[0] = STX;

        if (MacAddr < 0 || MacAddr > 0xF) {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50GetCardID(" + MacAddr + ", CardID, RecordInfo) return Bad_Parameter");
            }
            return Bad_Parameter;
        }

        if (MacAddr >= 0 && MacAddr <= 9) {
            SendBuf[1] = '0';
            SendBuf[2] = (byte) ('0' + MacAddr);
        } else {
            SendBuf[1] = '1';
            SendBuf[2] = (byte) ('0' + MacAddr - 10);
        }

        // Length of data , include [3]~[N]
        nSendLen = 3;
        // nSendLen is the write index and, once the XOR is stored, also the frame size: it starts
        // at 3 and ends at 9.
        SendBuf[nSendLen++] = 0;
        SendBuf[nSendLen++] = 2;
        SendBuf[nSendLen++] = 0x3b;
        SendBuf[nSendLen++] = 0x31; //Command code

        // Send ETX
        SendBuf[nSendLen++] = 0x03;

        // Calculate XOR Code
        byXOR = CalXOR(SendBuf, nSendLen);
        SendBuf[nSendLen++] = byXOR;

        // Send Data to READER
        nRet = SendData(SendBuf, nSendLen);

        if (nRet != OK) {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50GetCardID(" + MacAddr + ", CardID, RecordInfo)->SendData return " + nRet);
            }
            return nRet;
        }

        RecordInfo[0] = "TX: ";
        for (int i = 0; i < nSendLen; i++) {
            RecordInfo[0] += ByteToString(SendBuf[i]);
        }
        RecordInfo[0] += "\r\n";


        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);


        if (nRet != 0) {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50GetCardID(" + MacAddr + ", CardID, RecordInfo)->CommandEX_Addr return " + nRet);
            }
            return nRet;
        }

		// Analyze Receive String
        if (RecvBuf[6] != SendBuf[5]) {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50GetCardID(" + MacAddr + ", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
            }
            return ERR;
        }

        // Same status rules as K720_S50DetectCard, written as early returns.
        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50GetCardID(" + MacAddr + ", CardID, RecordInfo) return Bad_Parameter");
            }
            return Bad_Parameter;
        }

        if (RecvBuf[5] != 'P') {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50GetCardID(" + MacAddr + ", CardID, RecordInfo) return " + RecvBuf[8]);
            }
            return RecvBuf[8];
        }

        // The data count is msgDataLen[0] − 10, so a reply with length field 7 is 14 bytes long
        // and copies 4 ID bytes from index 8. CardID must hold that many bytes; the debug line
        // shows only the first four.
        CopyArray(CardID, 0, RecvBuf, 8, msgDataLen[0] - 10);
        if (Debug) {
            LogUtil.i(TAG1, "K720_S50GetCardID(" + MacAddr + ", \"" + ByteArrayToString(CardID, 4) + "\", RecordInfo) return OK");
        }
        return OK;
    }

    /**
     * Sends the sector, key type and six key bytes with command bytes 0x3B 0x32, then checks the
     * reply; no data comes back. The 17-byte frame sits in an 18-byte buffer.
     */
    public synchronized int K720_S50LoadSecKey(byte MacAddr, byte SectorAddr, byte _KeyType, byte[] _Key, String[] RecordInfo) {
        int nSendLen;
        byte byXOR;
        int nRet;
        int[] msgDataLen = new int[2];
        byte[] SendBuf = new byte[18];
        byte[] RecvBuf = new byte[40];

        SendBuf[0] = STX;

        if (MacAddr < 0 || MacAddr > 0xF) {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50LoadSecKey(" + MacAddr + ", " + SectorAddr + ", " + _KeyType + ", \"" + ByteArrayToString(_Key, 6) + "\", RecordInfo) return Bad_Parameter");
            }
            return Bad_Parameter;
        }

        if (MacAddr >= 0 && MacAddr <= 9) {
            SendBuf[1] = '0';
            SendBuf[2] = (byte) ('0' + MacAddr);
        } else {
            SendBuf[1] = '1';
            SendBuf[2] = (byte) ('0' + MacAddr - 10);
        }

        // Length of data , include [3]~[N]
        nSendLen = 3;
        SendBuf[nSendLen++] = 0;
        // 10 payload bytes: two command bytes, sector, key type and six key bytes.
        SendBuf[nSendLen++] = 0x0A;
        SendBuf[nSendLen++] = 0x3B;
        SendBuf[nSendLen++] = 0x32; // Command code

        // Sector, key type and key, Len=8
        SendBuf[nSendLen++] = SectorAddr;
        SendBuf[nSendLen++] = _KeyType;
        // _Key must supply at least six bytes. Exactly six go to indexes 9–14, and nSendLen is
        // advanced by hand because CopyArray does not move it.
        CopyArray(SendBuf, nSendLen, _Key, 0, 6);
        nSendLen += 6;
        // Send ETX
        SendBuf[nSendLen++] = 0x03;

        // Calculate XOR Code
        byXOR = CalXOR(SendBuf, nSendLen);
        // XOR over the first 16 bytes, which makes the frame 17 bytes long.
        SendBuf[nSendLen++] = byXOR;

        // Send Data to READER
        nRet = SendData(SendBuf, nSendLen);

        if (nRet != OK) {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50LoadSecKey(" + MacAddr + ", " + SectorAddr + ", " + _KeyType + ", \"" + ByteArrayToString(_Key, 6) + "\", RecordInfo)->SendData return " + nRet);
            }
            return nRet;
        }

        RecordInfo[0] = "TX: ";
        for (int i = 0; i < nSendLen; i++) {
            RecordInfo[0] += ByteToString(SendBuf[i]);
        }
        RecordInfo[0] += "\r\n";

        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0) {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50LoadSecKey(" + MacAddr + ", " + SectorAddr + ", " + _KeyType + ", \"" + ByteArrayToString(_Key, 6) + "\", RecordInfo)->CommandEX_Addr return " + nRet);
            }
            return nRet;
        }

		// Analyze Receive String
        if (RecvBuf[6] != SendBuf[5]) {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50LoadSecKey(" + MacAddr + ", " + SectorAddr + ", " + _KeyType + ", \"" + ByteArrayToString(_Key, 6) + "\", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
            }
            return ERR;
        }

        // 'N' with a zero code byte gives Bad_Parameter; any other status except 'P' returns the
        // code byte.
        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50LoadSecKey(" + MacAddr + ", " + SectorAddr + ", " + _KeyType + ", \"" + ByteArrayToString(_Key, 6) + "\", RecordInfo) return Bad_Parameter");
            }
            return Bad_Parameter;
        }

        if (RecvBuf[5] != 'P') {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50LoadSecKey(" + MacAddr + ", " + SectorAddr + ", " + _KeyType + ", \"" + ByteArrayToString(_Key, 6) + "\", RecordInfo) return " + RecvBuf[8]);
            }
            return RecvBuf[8];
        }

        if (Debug) {
            LogUtil.i(TAG1, "K720_S50LoadSecKey(" + MacAddr + ", " + SectorAddr + ", " + _KeyType + ", \"" + ByteArrayToString(_Key, 6) + "\", RecordInfo) return OK");
        }
        return OK;
    }

    /**
     * Reads one block. The frame carries a single address byte, sector × 4 + block, with no range
     * check, so sector 3 block 2 sends 14; only the low 8 bits of the sum survive the cast. The
     * 10-byte frame sits in an 11-byte buffer.
     */
    public synchronized int K720_S50ReadBlock(byte MacAddr, byte SectorAddr, byte BlockAddr, byte[] BlockData, String[] RecordInfo) {
        int nSendLen;
        byte byXOR;
        int nRet;
        int[] msgDataLen = new int[2];
        byte[] SendBuf = new byte[11];
        byte[] RecvBuf = new byte[40];

        SendBuf[0] = STX;

        if (MacAddr < 0 || MacAddr > 0xF) {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50ReadBlock(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", BlockData, RecordInfo) return Bad_Parameter");
            }
            return Bad_Parameter;
        }

        if (MacAddr >= 0 && MacAddr <= 9) {
            SendBuf[1] = '0';
            SendBuf[2] = (byte) ('0' + MacAddr);
        } else {
            SendBuf[1] = '1';
            SendBuf[2] = (byte) ('0' + MacAddr - 10);
        }

        // Length of data , include [3]~[N]
        nSendLen = 3;
        SendBuf[nSendLen++] = 0;
        // 3 payload bytes: two command bytes and the block address.
        SendBuf[nSendLen++] = 3;
        SendBuf[nSendLen++] = 0x3B;
        SendBuf[nSendLen++] = 0x33; // Command code
        // Block Address
        SendBuf[nSendLen++] = (byte) (SectorAddr * 4 + BlockAddr);
        // Send ETX
        SendBuf[nSendLen++] = 0x03;

        // Calculate XOR Code
        byXOR = CalXOR(SendBuf, nSendLen);
        SendBuf[nSendLen++] = byXOR;

        // Send Data to READER
        nRet = SendData(SendBuf, nSendLen);

        if (nRet != OK) {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50ReadBlock(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", BlockData, RecordInfo)->SendData return " + nRet);
            }
            return nRet;
        }

        RecordInfo[0] = "TX: ";
        for (int i = 0; i < nSendLen; i++) {
            RecordInfo[0] += ByteToString(SendBuf[i]);
        }
        RecordInfo[0] += "\r\n";

        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0) {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50ReadBlock(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", BlockData, RecordInfo)->CommandEX_Addr return " + nRet);
            }
            return nRet;
        }

		// Analyze Receive String
        if (RecvBuf[6] != SendBuf[5]) {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50ReadBlock(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", BlockData, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
            }
            return ERR;
        }

        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50ReadBlock(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", BlockData, RecordInfo) return Bad_Parameter");
            }
            return Bad_Parameter;
        }

        if (RecvBuf[5] != 'P') {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50ReadBlock(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", BlockData, RecordInfo) return " + RecvBuf[8]);
            }
            return RecvBuf[8];
        }

        // A 16-byte block reply has length field 19 and a total of 26, so 26 − 10 = 16 bytes are
        // copied from index 8. BlockData must hold them.
        CopyArray(BlockData, 0, RecvBuf, 8, msgDataLen[0] - 10);
        if (Debug) {
            LogUtil.i(TAG1, "K720_S50ReadBlock(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 16) + "\", RecordInfo) return OK");
        }
        return OK;
    }

    /**
     * Writes 16 bytes to one block addressed as sector × 4 + block. The 26-byte frame fits the
     * 27-byte buffer.
     */
    public synchronized int K720_S50WriteBlock(byte MacAddr, byte SectorAddr, byte BlockAddr, byte[] BlockData, String[] RecordInfo) {
        int nSendLen;
        byte byXOR;
        int nRet;
        int[] msgDataLen = new int[2];
        byte[] SendBuf = new byte[27];
        byte[] RecvBuf = new byte[40];

        SendBuf[0] = STX;

        if (MacAddr < 0 || MacAddr > 0xF) {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50WriteBlock(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 16) + "\", RecordInfo) return Bad_Parameter");
            }
            return Bad_Parameter;
        }

        if (MacAddr >= 0 && MacAddr <= 9) {
            SendBuf[1] = '0';
            SendBuf[2] = (byte) ('0' + MacAddr);
        } else {
            SendBuf[1] = '1';
            SendBuf[2] = (byte) ('0' + MacAddr - 10);
        }

        // Length of data , include [3]~[N]
        nSendLen = 3;
        SendBuf[nSendLen++] = 0;
        // 19 payload bytes: two command bytes, block address and 16 data bytes.
        SendBuf[nSendLen++] = 19;
        SendBuf[nSendLen++] = 0x3B;
        SendBuf[nSendLen++] = 0x34; // Command code


        // Block Address
        SendBuf[nSendLen++] = (byte) (SectorAddr * 4 + BlockAddr);
        // Block Data,Len=16
        CopyArray(SendBuf, nSendLen, BlockData, 0, 16);
        // BlockData must supply 16 bytes at indexes 8–23, which leaves ETX at 24 and XOR at 25.
        nSendLen += 16;
        // Send ETX
        SendBuf[nSendLen++] = 0x03;

        // Calculate XOR Code
        byXOR = CalXOR(SendBuf, nSendLen);
        SendBuf[nSendLen++] = byXOR;

        // Send Data to READER
        nRet = SendData(SendBuf, nSendLen);


        if (nRet != OK) {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50WriteBlock(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 16) + "\", RecordInfo)->SendData return " + nRet);
            }
            return nRet;
        }

        RecordInfo[0] = "TX: ";
        for (int i = 0; i < nSendLen; i++) {
            RecordInfo[0] += ByteToString(SendBuf[i]);
        }
        RecordInfo[0] += "\r\n";

        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
        if (nRet != 0) {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50WriteBlock(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 16) + "\", RecordInfo)->CommandEX_Addr return " + nRet);
            }
            return nRet;
        }

		// Analyze Receive String
        if (RecvBuf[6] != SendBuf[5]) {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50WriteBlock(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 16) + "\", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
            }
            return ERR;
        }

        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50WriteBlock(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 16) + "\", RecordInfo) return Bad_Parameter");
            }
            return Bad_Parameter;
        }

        if (RecvBuf[5] != 'P') {
            if (Debug) {
                LogUtil.i(TAG1, "K720_S50WriteBlock(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 16) + "\", RecordInfo) return " + RecvBuf[8]);
            }
            return RecvBuf[8];
        }

        if (Debug) {
            LogUtil.i(TAG1, "K720_S50WriteBlock(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 16) + "\", RecordInfo) return OK");
        }
        return OK;
    }


	
	/*-----------------------------------------------------------------------------------------
    Function:	Load initial value to specific block 
    Parameter:	MacAddr		                                      
			    SectorAddr
				BlockAddr
				BlockData	(4 bytes initial value, little-endian)			
    Return:		1. OK		-submit successfully
				2. Other   -error code returned by the device
    Remark:	    The block address is sent together with its inverted value,
                and the 4 data bytes are sent together with their inverted bytes.
	Ex.  char block0[] = {0x78, 0x56, 0x34, 0x12};
										---------------------------------------------------------------------------------------*/
	public synchronized int K720_S50InitValue(byte MacAddr, byte  SectorAddr,byte BlockAddr, byte[] BlockData, String[] RecordInfo)	
	{
		// The frame is exactly 26 bytes: 5 header bytes, 19 payload bytes, ETX and XOR.
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		
		// Basic params
		int nSendLen, nRet;
		int i;
		
		// Prepare Send Buffer
		SendBuf[0]  = STX;
		
		// The in-range case is tested first; an address out of range returns Bad_Parameter before
		// anything is sent.
		if (MacAddr >= 0 && MacAddr <= 15)		//Mac address range（0~15）
		{
			if (MacAddr >= 0 && MacAddr <= 9)    //Mac 轉成 ASCII格式 (0~9)
			{
			   SendBuf[1] = '0';									
			   SendBuf[2] = (byte) ('0' + MacAddr);
			}				
			else								// Mac  (10~15)
			{ 
			   SendBuf[1] = '1';
			   SendBuf[2] = (byte) ('0' + (MacAddr-10));		// 再以ASCII形式表示
			}								               
		}
		else{
			if (Debug) LogUtil.i(TAG1,"K720_S50InitValue(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
	     //Byte count
		SendBuf[3] = 0;
		// 0x13 is 19: two command bytes, the block address and a 16-byte value-block image.
		SendBuf[4] = (byte)0x13;

		//cmd
		SendBuf[5] = (byte) ';';

		//parameter
		SendBuf[6] = (byte) '5';

		// Block address as in K720_S50ReadBlock, sector × 4 + block, without any range check.
		SendBuf[7] = (byte) (SectorAddr * 4 + BlockAddr);
		// The image is the value, its bitwise inverse, the value again, then the address four
		// times, alternating plain and inverted. For {78 56 34 12} at sector 1 block 1 (address
		// 5), indexes 8–23 hold 78 56 34 12 87 A9 CB ED 78 56 34 12 05 FA 05 FA.
		CopyArray(SendBuf, 8, BlockData, 0 , 4);        

		for (i=0; i<4; i++)  {
			SendBuf[12 + i] = (byte) (~BlockData[i]);
		}

		CopyArray(SendBuf, 16, BlockData, 0, 4);

		// Even slots take the address and odd slots its inverse. The inverse is computed with ~ on
		// the int sum before the byte cast, so 5 becomes 0xFA.
		for (i=0; i<4; i++){
			if (i % 2 == 0) {
				SendBuf[20 + i] = (byte) (SectorAddr * 4 + BlockAddr);
			}
			else {
				SendBuf[20 + i] = (byte) (~(SectorAddr * 4 + BlockAddr));
			}
		}
		
		//ETX
		SendBuf[24] = (byte) 0x03;

		// Count xor
		SendBuf[25] = CalXOR(SendBuf, 25);

		// SendBufSize
		nSendLen = 26;

		// Send command
		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK)	{
			if (Debug) LogUtil.i(TAG1,"K720_S50InitValue(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo)->SendData return " + nRet);
			return nRet;
		}

		RecordInfo[0] = "TX: ";
		for (i=0; i<nSendLen; i++) {
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";
				    
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);

		if (nRet != 0) {
			if (Debug) LogUtil.i(TAG1,"K720_S50InitValue(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo)->CommandEX_Addr return " + nRet);
			return nRet;
		}

		if (RecvBuf[6] != SendBuf[5])	{
			if (Debug) LogUtil.i(TAG1,"K720_S50InitValue(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
			return ERR;
		}

		// Same status rules as the other S50 commands, with 'N' and 'P' written as chars.
		if (RecvBuf[5] == 'N' && RecvBuf[8] == 0)	{
			if (Debug) LogUtil.i(TAG1,"K720_S50InitValue(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		else if (RecvBuf[5] != 'P'){
			if (Debug) LogUtil.i(TAG1,"K720_S50InitValue(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return " + RecvBuf[8]);
			return RecvBuf[8];
		}
		if (Debug) LogUtil.i(TAG1,"K720_S50InitValue(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return OK");
		return OK;
	}

	/*-----------------------------------------------------------------------------------------
     Function:	Increase current value of specific block
     Parameter:	MacAddr		                                      
			    SectorAddr
				BlockAddr
				BlockData	(4 bytes value, little-endian)		
     Return:		1. OK		-submit successfully
				2. Other   -error code returned by the device
     BlockAddr: Must to be value block                                                  
     Ex.  char block0[] = {0x78, 0x56, 0x34, 0x12};
										---------------------------------------------------------------------------------------*/
	public synchronized int K720_S50Increment(byte MacAddr, byte  SectorAddr,byte BlockAddr, byte[] BlockData, String[] RecordInfo)
	{
		 // The frame is 14 bytes, so the 27-byte buffer has room to spare.
		 byte[] SendBuf = new byte[27];
		 byte[] RecvBuf = new byte[40];
		 int[] msgDataLen = new int[2];

		 // Basic params
		 int nSendLen, nRet;
		 int i;
		 
		 // Prepare Send Buffer
		 SendBuf[0]  = STX;
		 
		 if (MacAddr >= 0 && MacAddr <= 15)		//Mac address range（0~15）
		 {
			 if (MacAddr >= 0 && MacAddr <= 9)   //Mac 轉成 ASCII格式 (0~9)
			 {
				 SendBuf[1] = '0';									
				 SendBuf[2] = (byte)( '0' + MacAddr);
			 }				
		     else						        // Mac  (10~15)
		     { 
		    	 SendBuf[1] = '1';
		    	 SendBuf[2] = (byte)( '0' + (MacAddr-10));		// 再以ASCII形式表示
		     }								               
		  }
		  else{
			  if (Debug) LogUtil.i(TAG1,"K720_S50Increment(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return Bad_Parameter");
			  return Bad_Parameter;
		  }
		  //Byte count
		  SendBuf[3] = 0;
		  // 7 payload bytes: two command bytes, the block address and four value bytes.
		  SendBuf[4] = 0x07;
		 
		  //cmd
		  SendBuf[5] = (byte) ';';
		 
		  //parameter	
		  SendBuf[6] = (byte) '6';
		 
		  SendBuf[7] = (byte) (SectorAddr * 4 + BlockAddr);
		 
		  // BlockData supplies exactly four bytes at indexes 8–11, in the order given. Nothing is
		  // read back, so the new block value is not returned.
		  CopyArray(SendBuf, 8, BlockData, 0 , 4);	
		 
		  //ETX
		  SendBuf[12] = 0x03;
		  
		  // Count xor
		  SendBuf[13] = CalXOR(SendBuf, 13);
		 
		  // SendBufSize
		  nSendLen = 14;
		 
		  // Send command
		  nRet = SendData(SendBuf, nSendLen);
		  if (nRet != OK) {
			  if (Debug) LogUtil.i(TAG1,"K720_S50Increment(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo)->SendData return " + nRet);
			  return nRet;
		  }
		 
		  RecordInfo[0] = "TX: ";
		  for (i=0; i<nSendLen; i++) {
			  RecordInfo[0] += ByteToString(SendBuf[i]);
		  }
		  RecordInfo[0] += "\r\n";
		 
		  nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);

		  if (nRet != 0) {
			  if (Debug) LogUtil.i(TAG1,"K720_S50Increment(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo)->CommandEX_Addr return " + nRet);
			  return nRet;
		  }

		  if (RecvBuf[6] != SendBuf[5]) {
			  if (Debug) LogUtil.i(TAG1,"K720_S50Increment(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
			  return ERR;
		  }

		  if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
			  if (Debug) LogUtil.i(TAG1,"K720_S50Increment(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return Bad_Parameter");
			  return Bad_Parameter;
		  }
		  else if (RecvBuf[5] != 'P'){
			  if (Debug) LogUtil.i(TAG1,"K720_S50Increment(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return " + RecvBuf[8]);
			  return RecvBuf[8];
		  }

		  if (Debug) LogUtil.i(TAG1,"K720_S50Increment(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return OK");
		  return OK;
	}
	
	/*-----------------------------------------------------------------------------------------
     Function:  Decrease current value of specific block
     Parameter: MacAddr		                                      
			    SectorAddr
				BlockAddr
				BlockData	(4 bytes value, little-endian)		
    Return:		1. OK		-submit successfully
				2. Other   -error code returned by the device
    BlockAddr: Must to be value block                                                  
    Ex.  char block0[] = {0x78, 0x56, 0x34, 0x12};
    ---------------------------------------------------------------------------------------*/
	public synchronized int K720_S50Decrement(byte MacAddr, byte  SectorAddr,byte BlockAddr, byte[] BlockData, String[] RecordInfo)
	{
		// Mirror of K720_S50Increment with second command byte '7' instead of '6'; the frame is 14
		// bytes.
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		// Basic params
		int nSendLen, nRet;
		int i;
		
		// Prepare Send Buffer
		SendBuf[0] = STX;
		
		if (MacAddr >= 0 && MacAddr <= 15)   //Mac address range（0~15）
		{
			if (MacAddr >= 0 && MacAddr <= 9)   //Mac 轉成 ASCII格式 (0~9)
			{
				SendBuf[1] = '0';									
				SendBuf[2] = (byte)('0' + MacAddr);
			}				
			else						// Mac  (10~15)
			{ 
				SendBuf[1] = '1';
				SendBuf[2] = (byte)('0' + (MacAddr-10));		// 再以ASCII形式表示
			}								               
		}
		else
		{
			if (Debug) LogUtil.i(TAG1,"K720_S50Decrement(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		//Byte count
		SendBuf[3] = 0;
		// 7 payload bytes again: command bytes, block address and four value bytes.
		SendBuf[4] = 0x07;
		
		//cmd
		SendBuf[5] = (byte) ';';
		
		//parameter
		SendBuf[6] = (byte) '7';
		
		SendBuf[7] = (byte) (SectorAddr * 4 + BlockAddr);
		
		// Four bytes go to indexes 8–11, so BlockData must hold at least four.
		CopyArray(SendBuf, 8, BlockData, 0 , 4);
		
		//ETX
		SendBuf[12] = 0x03;
		
		// Count xor
		SendBuf[13] = CalXOR(SendBuf, 13);
		
		// SendBufSize
		nSendLen = 14;
		
		// Send command
		nRet = SendData(SendBuf, nSendLen);
		if (nRet != OK) {
			if (Debug) LogUtil.i(TAG1,"K720_S50Decrement(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo)->SendData return " + nRet);
			return nRet;
		}
		
		RecordInfo[0] = "TX: ";
		for (i=0; i<nSendLen; i++) {
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";
		
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		
		if (nRet != 0) {
			if (Debug) LogUtil.i(TAG1,"K720_S50Decrement(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo)->CommandEX_Addr return " + nRet);
			return nRet;
		}
		
		if (RecvBuf[6] != SendBuf[5])	{
			if (Debug) LogUtil.i(TAG1,"K720_S50Decrement(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
			return ERR;
		}
		
		if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
			if (Debug) LogUtil.i(TAG1,"K720_S50Decrement(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		else if (RecvBuf[5] != 'P'){
			if (Debug) LogUtil.i(TAG1,"K720_S50Decrement(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return " + RecvBuf[8]);
			return RecvBuf[8];
		}
		
		if (Debug) LogUtil.i(TAG1,"K720_S50Decrement(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return OK");
		return OK;
	}
	
	/*-----------------------------------------------------------------------------------------
    Function:	Halt the Type A card.							
    Parameter: MacAddr		                                      
    Return:		1. OK		-submit successfully
				2. Other   -error code returned by the device
    ---------------------------------------------------------------------------------------*/
	public synchronized int K720_S50Halt(byte MacAddr, String[] RecordInfo)
	{
		 // Halt takes no parameters: command bytes ';' '8' in a 9-byte frame.
		 byte[] SendBuf = new byte[10];
		 byte[] RecvBuf = new byte[40];
		 int[] msgDataLen = new int[2];
		 // Basic params
		 int nSendLen, nRet;
		 int i;

		 // Prepare Send Buffer
		 SendBuf[0]  = STX;

		 if (MacAddr >= 0 && MacAddr <= 15)   //Mac address range（0~15）
		 {
			 if (MacAddr >= 0 && MacAddr <= 9)   //Mac 轉成 ASCII格式 (0~9)
		     {
				 SendBuf[1] = '0';									
				 SendBuf[2] = (byte)('0' + MacAddr);
		     }				
		     else						// Mac  (10~15)
		     { 
		    	 SendBuf[1] = '1';
		    	 SendBuf[2] = (byte)('0' + (MacAddr-10));		// 再以ASCII形式表示
		     }								               
		 }
		 else
		 {
			 if (Debug) LogUtil.i(TAG1,"K720_S50Halt(" + MacAddr + ", RecordInfo) return Bad_Parameter");
			 return Bad_Parameter;
		 }
	     //Byte count
		 SendBuf[3] = 0;
		 // The payload is only the two command bytes.
		 SendBuf[4] = 0x02;

		 //cmd
		 SendBuf[5] = (byte) ';';

		 //parameter	
		 SendBuf[6] = (byte) '8';

		 //ETX
		 SendBuf[7] = (byte) 0x03;

		 // Count xor
		 SendBuf[8] = CalXOR(SendBuf, 8);

		 // SendBufSize
		 nSendLen = 9;

		 // Send command
		 nRet = SendData(SendBuf, nSendLen);
		 if (nRet != OK) {
			 if (Debug) LogUtil.i(TAG1,"K720_S50Halt(" + MacAddr + ", RecordInfo)->SendData return " + nRet);
			 return nRet;
		 }

		 RecordInfo[0] = "TX: ";
		 for (i=0; i<nSendLen; i++) {
			 RecordInfo[0] += ByteToString(SendBuf[i]);
		 }
		 RecordInfo[0] += "\r\n";
				    
		 nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);

		 if (nRet != 0) {
			 if (Debug) LogUtil.i(TAG1,"K720_S50Halt(" + MacAddr + ", RecordInfo)->CommandEX_Addr return " + nRet);
			 return nRet;
		 }

		 if (RecvBuf[6] != SendBuf[5])	{
			 if (Debug) LogUtil.i(TAG1,"K720_S50Halt(" + MacAddr + ", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
			 return ERR;
		 }

		 if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
			 if (Debug) LogUtil.i(TAG1,"K720_S50Halt(" + MacAddr + ", RecordInfo) return Bad_Parameter");
			 return Bad_Parameter;
		 }
		 else if (RecvBuf[5] != 'P'){
			 if (Debug) LogUtil.i(TAG1,"K720_S50Halt(" + MacAddr + ", RecordInfo) return " + RecvBuf[8]);
			 return RecvBuf[8];
		 }

		 if (Debug) LogUtil.i(TAG1,"K720_S50Halt(" + MacAddr + ", RecordInfo) return OK");
		 return OK;
	}	
	
	/*-----------------------------------------------------------------------------------------
    Function:	Search a type A standard card at the reading device.							
    Parameter:	MacAddr		                                      
    Return:		1. OK		-submit successfully
				2. Other   -error code returned by the device
    ---------------------------------------------------------------------------------------*/
	public synchronized int K720_S70DetectCard(byte MacAddr, String[] RecordInfo)
	{
		 // Same exchange as K720_S50DetectCard with '<' as the first command byte, which the reply
		 // must echo at index 6. Success returns OK without data.
		 byte[] SendBuf = new byte[10];
		 byte[] RecvBuf = new byte[40];
		 int[] msgDataLen = new int[2];
		 // Basic params
		 int nSendLen, nRet;
		 int i;

		 // Prepare Send Buffer
		 SendBuf[0] = STX;

		 if (MacAddr >= 0 && MacAddr <= 15)   //Mac address range（0~15）
		 {
			 if (MacAddr >= 0 && MacAddr <= 9)   //Mac 轉成 ASCII格式 (0~9)
		     {
				 SendBuf[1] = '0';									
				 SendBuf[2] = (byte)('0' + MacAddr);
		     }				
		     else						// Mac  (10~15)
		     { 
		    	 SendBuf[1] = '1';
		    	 SendBuf[2] = (byte)('0' + (MacAddr-10));		// 再以ASCII形式表示
		     }								               
		 }
		 else
		 {
			 if (Debug) LogUtil.i(TAG1,"K720_S70DetectCard(" + MacAddr + ", RecordInfo) return Bad_Parameter");
			 return Bad_Parameter;
		 }
	     //Byte count
		 SendBuf[3] = 0;
		 SendBuf[4] = 0x02;

		 //cmd
		 SendBuf[5] = (byte) '<';

		 //parameter	
		 SendBuf[6] = (byte) '0';

		 //ETX
		 SendBuf[7] = (byte) 0x03;

		 // Count xor
		 SendBuf[8] = CalXOR(SendBuf, 8);

		 // SendBufSize
		 nSendLen = 9;

		 // Send command
		 nRet = SendData(SendBuf, nSendLen);
		 if (nRet != OK) {
			 if (Debug) LogUtil.i(TAG1,"K720_S70DetectCard(" + MacAddr + ", RecordInfo)->SendData return " + nRet);
			 return nRet;
		 }

		 RecordInfo[0] = "TX: ";
		 for (i=0; i<nSendLen; i++) {
			 RecordInfo[0] += ByteToString(SendBuf[i]);
		 }
		 RecordInfo[0] += "\r\n";
				    
		 nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);

		 if (nRet != 0) {
			 if (Debug) LogUtil.i(TAG1,"K720_S70DetectCard(" + MacAddr + ", RecordInfo)->CommandEX_Addr return " + nRet);
			 return nRet;
		 }

		 if (RecvBuf[6] != SendBuf[5])	{
			 if (Debug) LogUtil.i(TAG1,"K720_S70DetectCard(" + MacAddr + ", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
			 return ERR;
		 }

		 if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
			 if (Debug) LogUtil.i(TAG1,"K720_S70DetectCard(" + MacAddr + ", RecordInfo) return Bad_Parameter");
			 return Bad_Parameter;
		 }
		 else if (RecvBuf[5] != 'P'){
			 if (Debug) LogUtil.i(TAG1,"K720_S70DetectCard(" + MacAddr + ", RecordInfo) return " + RecvBuf[8]);
			 return RecvBuf[8];
		 }

		 if (Debug) LogUtil.i(TAG1,"K720_S70DetectCard(" + MacAddr + ", RecordInfo) return OK");
		 return OK;
	}	

// Card commands: get the card ID, load a sector key, and read or write a block.
	
	//-----------------------------------GetCardID------------------------------------
	/*
	 * 讀取PICC電子商標
	 * 參數 maccaddr:設備號碼(0~15) cardID:接收電子商標 RecordInfo:回傳傳送及接收指令 
	 * 回傳 OK:執行成功 Bad_Parameter:參數錯誤 ERR:回應指令不符
	 * 其他:傳送/接收失敗或讀取儀回傳的錯誤碼
		*/ 	
	public synchronized int K720_S70GetCardID(byte MacAddr,byte[] CardID,String[] RecordInfo)
	{
		// Same as K720_S50GetCardID with first command byte '<'. The bytes are built as 48 + n,
		// and 48 + 12 and 48 + 1 are '<' and '1'.
		byte[] SendBuf = new byte[10], RecvBuf = new byte[40];
		int nRet, nSendLen;
		int[] msgDataLen = new int[2];
	
		SendBuf[0] = STX;
		if(MacAddr < 0 || MacAddr > 15){
			if(Debug) LogUtil.i(TAG1, "K720_S70GetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter" );
			return Bad_Parameter;
		}
		// AA:儀器設定號碼 
		if(MacAddr >= 0 && MacAddr <= 9){
			// 48 is '0', so these are the same address digits as elsewhere: '0' or '1', then '0'
			// plus the remainder.
			SendBuf[1] = (byte)(48+0);
			SendBuf[2] = (byte)(48+MacAddr);
		}else{
			SendBuf[1] = (byte)(48+1);
			SendBuf[2] = (byte)(48+MacAddr-10);
		}
		//BBCC:指令資料長度
		SendBuf[3] = (byte)0;
		SendBuf[4] = (byte)2;
		// 控制TM器作業
		SendBuf[5] = (byte)(48+12);
		SendBuf[6] = (byte)(48+1);
		//	ETX=3
		SendBuf[7] = (byte)3;
		//	 XOR 
		SendBuf[8] = CalXOR(SendBuf,8);
		
		nSendLen = 9;
		// 傳送資料
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK){
			if(Debug) LogUtil.i(TAG1, "K720_S70GetCardID("+MacAddr+", CardID, RecordInfo)"
					+"->SendData return "+nRet);
			return nRet;
		}
		RecordInfo[0] ="TX: "; 
		for(int i=0;i<nSendLen;i++){	
			RecordInfo[0] +=ByteToString(SendBuf[i]);
		}
		RecordInfo[0] +="\r\n";
		nRet = CommandEX_Addr(MacAddr,RecvBuf,msgDataLen, RecordInfo);
		if(nRet != OK){
			if(Debug) LogUtil.i(TAG1, "K720_S70GetCardID("+MacAddr+", CardID, RecordInfo)"
					+"->CommandEX_Addr return "+nRet);
			return nRet;
		}
			if(RecvBuf[6] != SendBuf[5]){
				if(Debug) LogUtil.i(TAG1, "K720_S70GetCardID("+MacAddr+", CardID, RecordInfo)"
						+"->RecvBuf[6]"+ 
						" != SendBuf[5] return -1");
				return ERR;
			}
			if(RecvBuf[5] == (byte)0x4E && RecvBuf[8] == 0x00){
				if(Debug) LogUtil.i(TAG1, "K720_S70GetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter" );
				return Bad_Parameter;
			}
			if(RecvBuf[5] != (byte)0x50){
				if(Debug) LogUtil.i(TAG1, "K720_S70GetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8] );
				return RecvBuf[8];
			}
			// Copies msgDataLen[0] − 10 data bytes from index 8, so CardID must be large enough
			// for them.
			CopyArray(CardID,0,RecvBuf,8,msgDataLen[0]-10);
			if(Debug)
				LogUtil.i(TAG1, "K720_S70GetCardID("+MacAddr+", \""+ByteArrayToString(CardID,4)+"\", RecordInfo) return OK");
			return OK;
	}
	//-----------------------------------LoadSecKey------------------------------------
	/*
	 * 載入Card 安全KEY值
	 * 參數 maccaddr:設備號碼(0~15) SectorAddr:區域位置(0~39) KeyType:金錀型態 Key:金錀 RecordInfo:回傳傳送及接收指令
	 * RecordInfo[0]接收資料	
	 * 回傳 OK:執行成功 Bad_Parameter:參數錯誤 ERR:回應指令不符
	 * 其他:傳送/接收失敗或讀取儀回傳的錯誤碼
		*/ 
	public synchronized int K720_S70LoadSecKey(byte MacAddr,byte SectorAddr,byte _KeyType,
			byte[]_Key,String[] RecordInfo)
	{
		// Frame layout as in K720_S50LoadSecKey, with first command byte '<' (48 + 12) and second
		// byte '2' (48 + 2). SectorAddr and _KeyType are sent as given, and the 17-byte frame uses
		// fixed indexes.
		byte[] SendBuf = new byte[18], RecvBuf = new byte[40];
		int nRet, nSendLen;
		int[] msgDataLen = new int[2];
	
		SendBuf[0] = STX;
		if(MacAddr < 0 || MacAddr > 15){
			if(Debug) LogUtil.i(TAG1, "K720_S70LoadSecKey("+MacAddr+", "+SectorAddr+", "+_KeyType+", "
					+"\""+ByteArrayToString(_Key,6)+"\""+", RecordInfo) return Bad_Parameter" );
			return Bad_Parameter;
		}
		//AA:儀器設定號碼
		if(MacAddr >= 0 && MacAddr <= 9){
			SendBuf[1] = (byte)(48+0);
			SendBuf[2] = (byte)(48+MacAddr);
		}else{
			SendBuf[1] = (byte)(48+1);
			SendBuf[2] = (byte)(48+MacAddr-10);
		}
		//BBCC:指令資料長度
		SendBuf[3] = (byte)0;
		SendBuf[4] = (byte)10;
		// 載入金錀指令
		SendBuf[5] = (byte)(48+12);
		SendBuf[6] = (byte)(48+2);
		//X:Region No.
		SendBuf[7] = SectorAddr;
		//Y:Key Type
		SendBuf[8] = _KeyType;
		//Key(1~6)
		CopyArray(SendBuf,9,_Key,0,6);
		//ETX=3
		SendBuf[15] = (byte)3;
		//	 XOR 
		SendBuf[16] = CalXOR(SendBuf,16);
		
		// 17 bytes: the XOR at index 16 covers indexes 0–15.
		nSendLen = 17;
		// 傳送資料
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK){
			if(Debug) LogUtil.i(TAG1, "K720_S70LoadSecKey("+MacAddr+", "+SectorAddr+", "+_KeyType+", "
			+"\""+ByteArrayToString(_Key,6)+"\""+", RecordInfo)"
					+"->SendData return "+nRet);
			return nRet;
		}
		RecordInfo[0] ="TX: "; 
		for(int i=0;i<nSendLen;i++){	
			RecordInfo[0] +=ByteToString(SendBuf[i]);
		}
		RecordInfo[0] +="\r\n";
		nRet = CommandEX_Addr(MacAddr,RecvBuf,msgDataLen, RecordInfo);
		if(nRet != OK){
			if(Debug) LogUtil.i(TAG1, "K720_S70LoadSecKey("+MacAddr+", "+SectorAddr+", "+_KeyType+", "
			+"\""+ByteArrayToString(_Key,6)+"\""+", RecordInfo)"
					+"->CommandEX_Addr return "+nRet);
			return nRet;
		}
			if(RecvBuf[6] != SendBuf[5]){
				if(Debug) LogUtil.i(TAG1, "K720_S70LoadSecKey("+MacAddr+", "+SectorAddr+", "+_KeyType+", "
				+"\""+ByteArrayToString(_Key,6)+"\""+", RecordInfo)"
						+"->RecvBuf[6] != SendBuf[5] return -1");
				return ERR;
			}
			if(RecvBuf[5] == (byte)0x4E && RecvBuf[8] == 0x00){
				if(Debug) LogUtil.i(TAG1, "K720_S70LoadSecKey("+MacAddr+", "+SectorAddr+", "+_KeyType+", "
						+"\""+ByteArrayToString(_Key,6)+"\""+", RecordInfo) return Bad_Parameter" );
				return Bad_Parameter;
			}
			if(RecvBuf[5] != (byte)0x50){
				if(Debug) LogUtil.i(TAG1, "K720_S70LoadSecKey("+MacAddr+", "+SectorAddr+", "+_KeyType+", "
						+"\""+ByteArrayToString(_Key,6)+"\""+", RecordInfo) return "+RecvBuf[8] );
				return RecvBuf[8];
			}
			if(Debug) LogUtil.i(TAG1, "K720_S70LoadSecKey("+MacAddr+", "+SectorAddr+", "+_KeyType+", "
					+"\""+ByteArrayToString(_Key,6)+"\""+", RecordInfo) return OK");
			return OK;
	}	
	//-----------------------------------ReadBlock------------------------------------
	/*
	 * 讀取Card 某一區域中的方格
	 * 參數 maccaddr:設備號碼(0~15) SectorAddr:區域位置(0~39) BlockAddr:方格位置(區域0~31為0~3, 區域32~39為0~15) BlockData:資料 RecordInfo:回傳傳送及接收指令
	 * RecordInfo[0]接收資料	
	 * 回傳 OK:執行成功 Bad_Parameter:參數錯誤 ERR:回應指令不符
	 * 其他:傳送/接收失敗或讀取儀回傳的錯誤碼
		*/ 
	public synchronized int K720_S70ReadBlock(byte MacAddr,byte SectorAddr,byte BlockAddr,byte[] BlockData,
		String[] RecordInfo)
	{
		// Unlike the S50 reader, this one checks the sector and block and maps them to a single
		// linear address byte.
		byte[] SendBuf = new byte[11], RecvBuf = new byte[40];
		int nRet, nSendLen;
		int[] msgDataLen = new int[2];
		byte	Addr;
	
		SendBuf[0] = STX;
		if(MacAddr < 0 || MacAddr > 15){
			if(Debug) LogUtil.i(TAG1, "K720_S70ReadBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", BlockData, RecordInfo) return Bad_Parameter" );
			return Bad_Parameter;
		}
		// AA:儀器設定號碼
		if(MacAddr >= 0 && MacAddr <= 9){
			SendBuf[1] = (byte)(48+0);
			SendBuf[2] = (byte)(48+MacAddr);
		}else{
			SendBuf[1] = (byte)(48+1);
			SendBuf[2] = (byte)(48+MacAddr-10);
		}
		// BlockAddr must be 0–15 and SectorAddr 0–39. These checks run after the address digits
		// are written but before anything is sent.
		if(BlockAddr < 0 || BlockAddr > 15){
			if(Debug) LogUtil.i(TAG1, "K720_S70ReadBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", BlockData, RecordInfo) return Bad_Parameter" );
			return Bad_Parameter;
		}
		if(SectorAddr < 0 || SectorAddr > 39){
			if(Debug) LogUtil.i(TAG1, "K720_S70ReadBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", BlockData, RecordInfo) return Bad_Parameter" );
			return Bad_Parameter;
		}
		
		// Linear address: sectors 0–31 hold 4 blocks each, so the block must be 0–3 and sector 31
		// block 3 is 127. From sector 32 on, each sector holds 16 blocks starting at 128, so
		// sector 33 block 4 is 128 + 16 + 4 = 148. Sector 39 block 15 is 255, which the byte cast
		// stores as -1 and sends as 0xFF.
		if(SectorAddr >= 0 && SectorAddr <= 31){
			if(BlockAddr > 3){
				if(Debug) LogUtil.i(TAG1, "K720_S70ReadBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", BlockData, RecordInfo) return Bad_Parameter" );
				return Bad_Parameter;
			}
			Addr = (byte)(SectorAddr*4+BlockAddr);
		}else{
			Addr = (byte)(128+(SectorAddr-32)*16+BlockAddr);
		}
		//BBCC:指令資料長度
		SendBuf[3] = (byte)0;
		// 3 payload bytes: '<' '3' and the linear address.
		SendBuf[4] = (byte)3;
		//	讀Block,控制TM器作業
		SendBuf[5] = (byte)(48+12);
		SendBuf[6] = (byte)(48+3);
		// Block数据位置
		SendBuf[7] = Addr;
		//	ETX=3
		SendBuf[8] = (byte)3;
		//	 XOR 
		SendBuf[9] = CalXOR(SendBuf,9);
		
		nSendLen = 10;
		// 傳送資料
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK){
			if(Debug) LogUtil.i(TAG1, "K720_S70ReadBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", BlockData, RecordInfo)"
					+"->SendData return "+nRet);
			return nRet;
		}
		RecordInfo[0] ="TX: "; 
		for(int i=0;i<nSendLen;i++){	
			RecordInfo[0] +=ByteToString(SendBuf[i]);
		}
		RecordInfo[0] +="\r\n";
		nRet = CommandEX_Addr(MacAddr,RecvBuf,msgDataLen, RecordInfo);
		if(nRet != OK){
			if(Debug) LogUtil.i(TAG1, "K720_S70ReadBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", BlockData, RecordInfo)"
					+"->CommandEX_Addr return "+nRet);
			return nRet;
		}
			if(RecvBuf[6] != SendBuf[5]){
				if(Debug) LogUtil.i(TAG1, "K720_S70ReadBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", BlockData, RecordInfo)"
						+"->RecvBuf[6]"+ 
						" != SendBuf[5] return -1");
				return ERR;
			}
			if(RecvBuf[5] == (byte)0x4E && RecvBuf[8] == 0x00){
				if(Debug) LogUtil.i(TAG1, "K720_S70ReadBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", BlockData, RecordInfo) return Bad_Parameter" );
				return Bad_Parameter;
			}
			if(RecvBuf[5] != (byte)0x50){
				if(Debug) LogUtil.i(TAG1, "K720_S70ReadBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", BlockData, RecordInfo) return "+RecvBuf[8] );
				return RecvBuf[8];
			}
			// A 16-byte block reply copies 26 − 10 = 16 bytes from index 8 into BlockData.
			CopyArray(BlockData,0,RecvBuf,8,msgDataLen[0]-10);
			if(Debug)
				LogUtil.i(TAG1, "K720_S70ReadBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return OK");
			return OK;
	}
	//-----------------------------------WriteBlock------------------------------------
	/*
	 * 寫入資料至Card 某一區域
	 * 參數 maccaddr:設備號碼(0~15) SectorAddr:區域位置(0~39) BlockAddr:方格位置(區域0~31為0~3, 區域32~39為0~15) BlockData:資料 RecordInfo:回傳傳送及接收指令
	 * RecordInfo[0]接收資料	
	 * 回傳 OK:執行成功 Bad_Parameter:參數錯誤 ERR:回應指令不符
	 * 其他:傳送/接收失敗或讀取儀回傳的錯誤碼
		*/
	
	public synchronized int K720_S70WriteBlock(byte MacAddr,byte SectorAddr,byte BlockAddr,byte[] BlockData,
		String[] RecordInfo)
	{
		// Same checks and addressing as K720_S70ReadBlock, followed by 16 data bytes. The 26-byte
		// frame fills the 27-byte buffer except for its last slot.
		byte[] SendBuf = new byte[27], RecvBuf = new byte[40];
		int nRet, nSendLen;
		int[] msgDataLen = new int[2];
		byte	Addr;
	
		SendBuf[0] = STX;
		if(MacAddr < 0 || MacAddr > 15){
			if(Debug) LogUtil.i(TAG1, "K720_S70WriteBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return Bad_Parameter" );
			return Bad_Parameter;
		}
		//AA:儀器設定號碼
		if(MacAddr >= 0 && MacAddr <= 9){
			SendBuf[1] = (byte)(48+0);
			SendBuf[2] = (byte)(48+MacAddr);
		}else{
			SendBuf[1] = (byte)(48+1);
			SendBuf[2] = (byte)(48+MacAddr-10);
		}
		//Block Address
		if(BlockAddr < 0 || BlockAddr > 15){
			if(Debug) LogUtil.i(TAG1, "K720_S70WriteBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return Bad_Parameter" );
			return Bad_Parameter;
		}
		//Region No.(0~39) 
		if(SectorAddr < 0 || SectorAddr > 39){
			if(Debug) LogUtil.i(TAG1, "K720_S70WriteBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return Bad_Parameter" );
			return Bad_Parameter;
		}
		// In sectors 0–31, blocks above 3 are refused. Sector 5 block 2 gives 22, and sector 35
		// block 0 gives 128 + 48 = 176.
		if(SectorAddr >= 0 && SectorAddr <= 31){
			if(BlockAddr > 3){
				if(Debug) LogUtil.i(TAG1, "K720_S70WriteBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return Bad_Parameter" );
				return Bad_Parameter;
			}
			Addr = (byte)(SectorAddr*4+BlockAddr);
		}else{
			Addr = (byte)(128+(SectorAddr-32)*16+BlockAddr);
		}
		
		//BBCC:指令資料長度
		SendBuf[3] = (byte)0;
		// 19 payload bytes: command bytes '<' '4', the address and 16 data bytes.
		SendBuf[4] = (byte)19;
		// 寫Block,控制TM器作業
		SendBuf[5] = (byte)(48+12);
		SendBuf[6] = (byte)(48+4);
		//Block数据位置
		SendBuf[7] = Addr;
		//	Data Block
		CopyArray(SendBuf,8,BlockData,0,16);
		//	ETX=3
		SendBuf[24] = (byte)3;
		//	 XOR 
		SendBuf[25] = CalXOR(SendBuf,25);
		
		nSendLen = 26;
		// 傳送資料
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK){
			if(Debug) LogUtil.i(TAG1, "K720_S70WriteBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo)"
					+"->SendData return "+nRet);
			return nRet;
		}
		RecordInfo[0] ="TX: "; 
		for(int i=0;i<nSendLen;i++){	
			RecordInfo[0] +=ByteToString(SendBuf[i]);
		}
		RecordInfo[0] +="\r\n";
		nRet = CommandEX_Addr( MacAddr,RecvBuf,msgDataLen, RecordInfo);
		if(nRet != OK){
			if(Debug) LogUtil.i(TAG1, "K720_S70WriteBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo)"
					+"->CommandEX_Addr return "+nRet);
			return nRet;
		}
			if(RecvBuf[6] != SendBuf[5]){
				if(Debug) LogUtil.i(TAG1, "K720_S70WriteBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo)"
						+"->RecvBuf[6]"+ 
						" != SendBuf[5] return -1");
				return ERR;
			}
			if(RecvBuf[5] == (byte)0x4E && RecvBuf[8] == 0x00){
				if(Debug) LogUtil.i(TAG1, "K720_S70WriteBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return Bad_Parameter" );
				return Bad_Parameter;
			}
			if(RecvBuf[5] != (byte)0x50){
				if(Debug) LogUtil.i(TAG1, "K720_S70WriteBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return "+RecvBuf[8] );
				return RecvBuf[8];
			}
			if(Debug) LogUtil.i(TAG1, "K720_S70WriteBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return OK");
			return OK;
	}
	
	

	
	/**
	 * Value-block init for the larger card layout. It uses the checks and linear address of
	 * K720_S70ReadBlock, then the same 16-byte image as K720_S50InitValue, built around the
	 * computed address.
	 */
	public synchronized int K720_S70InitValue(byte MacAddr,byte SectorAddr,byte BlockAddr,byte[] BlockData,String[] RecordInfo)
	{
		byte [] SendBuf = new byte[27];
		byte [] RecvBuf = new byte[40];
		int nSendLen;
		int nRet = 0;
		int[] msgDataLen = new int[2];
		byte Addr;

		SendBuf[0] = STX;
		if(MacAddr < 0 || MacAddr > 15){
			if(Debug)LogUtil.i(TAG1,"K720_S70InitValue("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}else{
			if(MacAddr >=0 && MacAddr <=9){
				SendBuf[1] = 0x30;
				SendBuf[2] = (byte)(0x30+MacAddr);
			}
			else{
				SendBuf[1] = 0x31;
				SendBuf[2] = (byte)(0x30+MacAddr-10);
			}
		}
		//ADDRESS
		if(BlockAddr < 0 || BlockAddr > 15){
			if(Debug)LogUtil.i(TAG1,"K720_S70InitValue("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		if(SectorAddr < 0 || SectorAddr > 39){
			if(Debug)LogUtil.i(TAG1,"K720_S70InitValue("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		// Sectors 0-31 hold 4 blocks each, sectors 32-39 hold 16 blocks each
		if(SectorAddr >=0 && SectorAddr <= 31)
		{
			if(BlockAddr > 3)
			{
				if(Debug)LogUtil.i(TAG1,"K720_S70InitValue("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
	            return Bad_Parameter;
			}
	        Addr = (byte)(SectorAddr*4+BlockAddr);
		}
		else
		{
	        Addr = (byte) (128+(SectorAddr-32)*16+BlockAddr);
		}
	    //END SectorAddr Parameter Error
		SendBuf[3] = 0x00;
		// 0x13 is 19 payload bytes, and 0x3C 0x35 are the '<' '5' command bytes; the reply must
		// echo 0x3C at index 6.
		SendBuf[4] = 0x13;
		SendBuf[5] = 0x3C;
		SendBuf[6] = 0x35;
		SendBuf[7] = Addr;
		// Value block layout: value, inverted value, value, then address / inverted address pairs
		CopyArray(SendBuf,8,BlockData,0,4);
		for(int i=0;i<4;i++)
		{
			SendBuf[12+i] = (byte)~BlockData[i];
		}
		CopyArray(SendBuf,16,BlockData,0,4);
		for(int i=0;i<4;i++)
		{
			if(i%2 == 0)
			{
				// The address pairs use the linear Addr, so address 148 (0x94) is followed by its
				// inverse 0x6B.
				SendBuf[20+i] = Addr;
			}
			else
			{
				SendBuf[20+i] = (byte)~Addr;
			}
		}
		SendBuf[24] = 0x03;
		SendBuf[25] = CalXOR(SendBuf,25);
		nSendLen = 26;
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK)
		{
			if(Debug)LogUtil.i(TAG1,"K720_S70InitValue("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo)->SendData return "+nRet);
			return nRet;
		}
		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";
		nRet = CommandEX_Addr(MacAddr,RecvBuf,msgDataLen,RecordInfo);
		
		if(nRet != 0)
	   {
		   if(Debug)LogUtil.i(TAG1,"K720_S70InitValue("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo)->CommandEX_Addr return "+nRet);
		   return nRet;
	   }
		if(RecvBuf[6] != SendBuf[5]){
			if(Debug)LogUtil.i(TAG1,"K720_S70InitValue("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
			return ERR;
		}
		if(RecvBuf[5] == (byte)0x4E && RecvBuf[8] == 0x00){
			if(Debug)LogUtil.i(TAG1,"K720_S70InitValue("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		// Success is tested directly as 0x50. Any status other than 0x50, apart from 'N' with a
		// zero code byte, returns the code byte.
		if(RecvBuf[5] == 0x50)
        {
			if(Debug)LogUtil.i(TAG1,"K720_S70InitValue("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return OK");
			return OK;
        }
		else
        {
			if(Debug)LogUtil.i(TAG1,"K720_S70InitValue("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return "+RecvBuf[8]);
			return RecvBuf[8];
        }
	}
	
	/**
	 * Sends four value bytes to one block with '<' '6'. Checks and addressing are as in
	 * K720_S70ReadBlock.
	 */
	public synchronized int K720_S70Increment(byte MacAddr,byte SectorAddr,byte BlockAddr,byte[] BlockData,String[] RecordInfo)
	{
		byte [] SendBuf = new byte[27];
		byte [] RecvBuf = new byte[40];
		int nSendLen;
		int nRet = 0;
		int[] msgDataLen = new int[2];
		byte Addr;

		SendBuf[0] = STX;
		if(MacAddr < 0 || MacAddr > 15){
			if(Debug)LogUtil.i(TAG1,"K720_S70Increment("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}else{
			if(MacAddr >=0 && MacAddr <=9){
				SendBuf[1] = 0x30;
				SendBuf[2] = (byte)(0x30+MacAddr);
			}
			else{
				SendBuf[1] = 0x31;
				SendBuf[2] = (byte)(0x30+MacAddr-10);
			}
		}
		//ADDRESS
		if(BlockAddr < 0 || BlockAddr > 15){
			if(Debug)LogUtil.i(TAG1,"K720_S70Increment("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		if(SectorAddr < 0 || SectorAddr > 39){
			if(Debug)LogUtil.i(TAG1,"K720_S70Increment("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		// Sectors 0-31 hold 4 blocks each, sectors 32-39 hold 16 blocks each
		if(SectorAddr >=0 && SectorAddr <= 31)
		{
			if(BlockAddr > 3)
			{
				if(Debug)LogUtil.i(TAG1,"K720_S70Increment("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
	            return Bad_Parameter;
			}
	        Addr = (byte)(SectorAddr*4+BlockAddr);
		}
		else
		{
	        Addr = (byte) (128+(SectorAddr-32)*16+BlockAddr);
		}
	    //END SectorAddr Parameter Error
		SendBuf[3] = 0x00;
		// 7 payload bytes: two command bytes, the address and four value bytes; the frame is 14
		// bytes.
		SendBuf[4] = 0x07;
		SendBuf[5] = 0x3C;
		SendBuf[6] = 0x36;
		SendBuf[7] = Addr;
		// Exactly four bytes are taken from BlockData and placed at indexes 8–11.
		CopyArray(SendBuf,8,BlockData,0,4);
		SendBuf[12] = 0x03;
		SendBuf[13] = CalXOR(SendBuf,13);
		nSendLen = 14;
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK)
		{
			if(Debug)LogUtil.i(TAG1,"K720_S70Increment("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo)->SendData return "+nRet);
			return nRet;
		}
		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";
		nRet = CommandEX_Addr(MacAddr,RecvBuf,msgDataLen,RecordInfo);
		
		if(nRet != 0)
	   {
		   if(Debug)LogUtil.i(TAG1,"K720_S70Increment("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo)->CommandEX_Addr return "+nRet);
		   return nRet;
	   }
		if(RecvBuf[6] != SendBuf[5]){
			if(Debug)LogUtil.i(TAG1,"K720_S70Increment("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
			return ERR;
		}
		if(RecvBuf[5] == (byte)0x4E && RecvBuf[8] == 0x00){
			if(Debug)LogUtil.i(TAG1,"K720_S70Increment("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		if(RecvBuf[5] == 0x50)
        {
			if(Debug)LogUtil.i(TAG1,"K720_S70Increment("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return OK");
			return OK;
        }
		else
        {
			if(Debug)LogUtil.i(TAG1,"K720_S70Increment("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return "+RecvBuf[8]);
			return RecvBuf[8];
        }
	}
	/**
	 * Mirror of K720_S70Increment with second command byte 0x37 ('7').
	 */
	public synchronized int K720_S70Decrement(byte MacAddr,byte SectorAddr,byte BlockAddr,byte[] BlockData,String[] RecordInfo)
	{
		byte [] SendBuf = new byte[27];
		byte [] RecvBuf = new byte[40];
		int nSendLen;
		int nRet = 0;
		int[] msgDataLen = new int[2];
		byte Addr;

		SendBuf[0] = STX;
		if(MacAddr < 0 || MacAddr > 15){
			if(Debug)LogUtil.i(TAG1,"K720_S70Decrement("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}else{
			if(MacAddr >=0 && MacAddr <=9){
				SendBuf[1] = 0x30;
				SendBuf[2] = (byte)(0x30+MacAddr);
			}
			else{
				SendBuf[1] = 0x31;
				SendBuf[2] = (byte)(0x30+MacAddr-10);
			}
		}
		//ADDRESS
		if(BlockAddr < 0 || BlockAddr > 15){
			if(Debug)LogUtil.i(TAG1,"K720_S70Decrement("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		if(SectorAddr < 0 || SectorAddr > 39){
			if(Debug)LogUtil.i(TAG1,"K720_S70Decrement("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		// Sectors 0-31 hold 4 blocks each, sectors 32-39 hold 16 blocks each
		if(SectorAddr >=0 && SectorAddr <= 31)
		{
			if(BlockAddr > 3)
			{
				if(Debug)LogUtil.i(TAG1,"K720_S70Decrement("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
	            return Bad_Parameter;
			}
	        Addr = (byte)(SectorAddr*4+BlockAddr);
		}
		else
		{
	        Addr = (byte) (128+(SectorAddr-32)*16+BlockAddr);
		}
	    //END SectorAddr Parameter Error
		SendBuf[3] = 0x00;
		SendBuf[4] = 0x07;
		SendBuf[5] = 0x3C;
		SendBuf[6] = 0x37;
		SendBuf[7] = Addr;
		CopyArray(SendBuf,8,BlockData,0,4);
		SendBuf[12] = 0x03;
		SendBuf[13] = CalXOR(SendBuf,13);
		nSendLen = 14;
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK)
		{
			if(Debug)LogUtil.i(TAG1,"K720_S70Decrement("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo)->SendData return "+nRet);
			return nRet;
		}
		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";
		nRet = CommandEX_Addr(MacAddr,RecvBuf,msgDataLen,RecordInfo);
		
		if(nRet != 0)
	   {
		   if(Debug)LogUtil.i(TAG1,"K720_S70Decrement("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo)->CommandEX_Addr return "+nRet);
		   return nRet;
	   }
		if(RecvBuf[6] != SendBuf[5]){
			if(Debug)LogUtil.i(TAG1,"K720_S70Decrement("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
			return ERR;
		}
		if(RecvBuf[5] == (byte)0x4E && RecvBuf[8] == 0x00){
			if(Debug)LogUtil.i(TAG1,"K720_S70Decrement("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		if(RecvBuf[5] == 0x50)
        {
			if(Debug)LogUtil.i(TAG1,"K720_S70Decrement("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return OK");
			return OK;
        }
		else
        {
			if(Debug)LogUtil.i(TAG1,"K720_S70Decrement("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return "+RecvBuf[8]);
			return RecvBuf[8];
        }
	}


	    /**
	     * Halt for the '<' command family: command bytes '<' '8', no parameters, a 9-byte frame.
	     */
	    public synchronized int K720_S70Halt(byte MacAddr,String[] RecordInfo)
	    {
	    	byte[] SendBuf=new byte[10];
	    	byte[] RecvBuf=new byte[40];
	    	int[]msgDataLen=new int[2];
	    	int nSendLen,nRet,i;
	    	SendBuf[0]=STX;
	    	if(MacAddr<0||MacAddr>15)
	    	{
	    		if(Debug)
	    			LogUtil.i(TAG1,"K720_S70Halt("+MacAddr+", RecordInfo) return Bad_Parameter");
	    		return Bad_Parameter;
	    	}	
			if(MacAddr>=0&&MacAddr<=9)
	    	{
	    		SendBuf[1]=0x30;
	    		SendBuf[2]=(byte) ('0'+MacAddr);
	    	}
	    	else
	    	{
	    		SendBuf[1]=0x31;
	    		SendBuf[2]=(byte) ('0'+MacAddr-10);
	    	}
	    	SendBuf[3]=0;
	    	SendBuf[4]=2;
	    	SendBuf[5]='<';
	    	SendBuf[6]='8';
	    	SendBuf[7]=3;
	    	SendBuf[8]=CalXOR(SendBuf,8);
	    	nSendLen=9;
	        nRet=SendData(SendBuf,nSendLen);
	        if(nRet!=OK)
	        {
	        	if(Debug)
	        		LogUtil.i(TAG1,"K720_S70Halt("+MacAddr+", RecordInfo)->SendData return "+nRet);
	        	return nRet;
	        }
			RecordInfo[0]="TX: ";
			for(i=0;i<nSendLen;i++) {
				RecordInfo[0] += ByteToString(SendBuf[i]);
			}
			RecordInfo[0]+="\r\n";
	 		nRet=CommandEX_Addr(MacAddr,RecvBuf,msgDataLen,RecordInfo);
	 		if(nRet!=0)
	 		{
	 		 	if(Debug)
	 		 		LogUtil.i(TAG1,"K720_S70Halt("+MacAddr+", RecordInfo)->CommandEX_Addr return "+nRet);
	 		 	return nRet;
	 		}
			if(RecvBuf[6]!=SendBuf[5])
			{
				if(Debug)
				    LogUtil.i(TAG1,"K720_S70Halt("+MacAddr+", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
				return ERR;
			}
			else
			{
				// Nested form of the same checks: the echo first, then 'N' with code 0, then 'P',
				// and otherwise the code byte.
				if(RecvBuf[5]=='N'&&RecvBuf[8]== 0)
				{
					if(Debug)
					    LogUtil.i(TAG1,"K720_S70Halt("+MacAddr+", RecordInfo) return Bad_Parameter");
					return Bad_Parameter;
				}
				else if(RecvBuf[5]== 'P')
				{
					if(Debug)
					    LogUtil.i(TAG1,"K720_S70Halt("+MacAddr+", RecordInfo) return OK");
					return OK;
				}
				else
				{
					if(Debug)
					    LogUtil.i(TAG1,"K720_S70Halt("+MacAddr+", RecordInfo) return "+RecvBuf[8]);
					return RecvBuf[8];	
				}
			}
	    }
	    
	    
	    /**
	     * Detect for the '=' command family: bytes '=' '0' in a 9-byte frame, returning OK only on
	     * a 'P' reply.
	     */
	    public synchronized int K720_ULDetectCard(byte MacAddr,String[] RecordInfo)
	    {
	    	byte[] SendBuf=new byte[10];
	    	byte[] RecvBuf=new byte[40];
	    	int[]msgDataLen=new int[2];
	    	int nSendLen,nRet,i;
	    	SendBuf[0]=STX;
	    	if(MacAddr<0||MacAddr>15)
	    	{
	    		if(Debug)
	    			LogUtil.i(TAG1,"K720_ULDetectCard("+MacAddr+", RecordInfo) return Bad_Parameter");
	    		return Bad_Parameter;
	    	}
	    	else if(MacAddr>=0&&MacAddr<=9)
	    	{
	    		SendBuf[1]=0x30;
	    		SendBuf[2]=(byte) ('0'+MacAddr);
	    	}
	    	else
	    	{
	    		SendBuf[1]=0x31;
	    		SendBuf[2]=(byte) ('0'+MacAddr-10);
	    	}	
	    	SendBuf[3]=0;
	    	SendBuf[4]=2;
	    	SendBuf[5]='=';
	    	SendBuf[6]='0';
	    	SendBuf[7]=3;
	    	SendBuf[8]=CalXOR(SendBuf,8);
	    	nSendLen=9;
	        nRet=SendData(SendBuf,nSendLen);
	        if(nRet!=OK)
	        {
	        	if(Debug)
	        		LogUtil.i(TAG1,"K720_ULDetectCard("+MacAddr+", RecordInfo)->SendData return "+nRet);
	        	return nRet;
	        }
			RecordInfo[0] = "TX: ";
			for(i=0;i<nSendLen;i++)
				RecordInfo[0] += ByteToString(SendBuf[i]);
			RecordInfo[0] += "\r\n";
			nRet=CommandEX_Addr(MacAddr,RecvBuf,msgDataLen,RecordInfo);
			if(nRet!= 0)
			{
	 		 	if(Debug)
	 		 		LogUtil.i(TAG1,"K720_ULDetectCard("+MacAddr+", RecordInfo)->CommandEX_Addr return "+nRet);
				return nRet;
			}
			if(RecvBuf[6]!=SendBuf[5])
			{
				if(Debug)
				    LogUtil.i(TAG1,"K720_ULDetectCard("+MacAddr+", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
				return ERR;
			}
			else
			{
				if(RecvBuf[5]=='N'&&RecvBuf[8]== 0)
				{
					if(Debug)
					    LogUtil.i(TAG1,"K720_ULDetectCard("+MacAddr+", RecordInfo) return Bad_Parameter");
					return Bad_Parameter;
				}
				else if(RecvBuf[5]== 'P')
				{
					if(Debug)
					    LogUtil.i(TAG1,"K720_ULDetectCard("+MacAddr+", RecordInfo) return OK");
					return OK;
				}
				else
				{
					if(Debug)
					    LogUtil.i(TAG1,"K720_ULDetectCard("+MacAddr+", RecordInfo) return "+RecvBuf[8]);
					return RecvBuf[8];	
				}
			}
	    }
		
		
		/**
		 * Reads an ID with '=' '1'. On 'P', the data bytes from index 8 go to CardID.
		 */
		public synchronized int K720_ULGetCardID(byte MacAddr,byte[] CardID, String[] RecordInfo)
		{
			byte[] SendBuf=new byte[10];
			byte[] RecvBuf=new byte[40];
			int[]msgDataLen=new int[2];
			int nSendLen,nRet,i;
	 		SendBuf[0]=STX;
			if(MacAddr<0||MacAddr>15)
			{
				if(Debug)
					LogUtil.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter");
				return Bad_Parameter;
			}
			else if(MacAddr>=0&&MacAddr<=9)
			{
				SendBuf[1]=0x30;
				SendBuf[2]=(byte) ('0'+MacAddr);
			}
			else
			{
				SendBuf[1]=0x31;
				SendBuf[2]=(byte) ('0'+MacAddr-10);
			}	
			SendBuf[3]=0;
			SendBuf[4]=2;
			SendBuf[5]='=';
			SendBuf[6]='1';
			SendBuf[7]=3;
			SendBuf[8]=CalXOR(SendBuf,8);
			nSendLen=9;
			nRet=SendData(SendBuf,nSendLen);
			if(nRet!=OK)
			{
				if(Debug)
					LogUtil.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet);
				return nRet;
			}
			RecordInfo[0]="TX: ";
			for(i=0;i<nSendLen;i++) {
				RecordInfo[0] += ByteToString(SendBuf[i]);
			}
			RecordInfo[0]+="\r\n";
			nRet=CommandEX_Addr(MacAddr,RecvBuf,msgDataLen,RecordInfo);
			if(nRet!= 0)
			{
	 		 	if(Debug)
	 		 		LogUtil.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet);
				return nRet;
			}
			if(RecvBuf[6]!=SendBuf[5])
			{
				if(Debug)
				    LogUtil.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
				return ERR;
			}
			else
			{
				if(RecvBuf[5]=='N'&&RecvBuf[8]== 0)
				{
					if(Debug)
					    LogUtil.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter");
					return Bad_Parameter;
				}
				else if(RecvBuf[5]== 'P')
				{
					// msgDataLen[0] − 10 bytes are copied; a length field of 10 gives a 17-byte
					// frame and 7 ID bytes.
					CopyArray(CardID,0,RecvBuf,8,msgDataLen[0]-10);
					if(Debug)
					    LogUtil.i(TAG1,"K720_ULGetCardID("+MacAddr+", \""+ByteArrayToString(CardID,4)+"\", RecordInfo) return OK");
					return OK;
				}
				else
				{
					if(Debug)
					    LogUtil.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]);
					return RecvBuf[8];	
				}
			}
		}
	    
	    
	    /**
	     * Reads with '=' '2' and one index byte. The 10-byte frame sits in an 11-byte buffer.
	     */
	    public synchronized int K720_ULReadBlock(byte MacAddr,byte SectorAddr,byte[] BlockData,String[] RecordInfo)
	    {
	    	byte[] SendBuf=new byte[11];
	    	byte[] RecvBuf=new byte[40];
	    	int[]msgDataLen=new int[2];
	    	int nSendLen,nRet,i;
	 		SendBuf[0]=STX;
			if(MacAddr<0||MacAddr>15)
			{
				if(Debug)
					LogUtil.i(TAG1,"K720_ULReadBlock("+MacAddr+", "+SectorAddr+", BlockData, RecordInfo) return Bad_Parameter");
				return Bad_Parameter;
			}
			else if(MacAddr>=0&&MacAddr<=9)
			{
				SendBuf[1]=0x30;
				SendBuf[2]=(byte) ('0'+MacAddr);
			}
			else
			{
				SendBuf[1]=0x31;
				SendBuf[2]=(byte) ('0'+MacAddr-10);
			}
			// SectorAddr is limited to 0–15 and sent as it is at index 7. This early return writes
			// no debug line.
			if(SectorAddr<0||SectorAddr>15)
			{
				return  Bad_Parameter;
			}
			SendBuf[3]=0;
			SendBuf[4]=3;
			SendBuf[5]='=';
			SendBuf[6]='2';
			SendBuf[7]=SectorAddr;
			SendBuf[8]=3;
			SendBuf[9]=CalXOR(SendBuf,9);
			nSendLen=10;
			nRet=SendData(SendBuf,nSendLen);
			if(nRet!=OK)
			{
				if(Debug)
					LogUtil.i(TAG1,"K720_ULReadBlock("+MacAddr+", "+SectorAddr+", BlockData, RecordInfo)->SendData return "+nRet);
				return nRet;
			}
			RecordInfo[0]="TX: ";
			for(i=0;i<nSendLen;i++) {
				RecordInfo[0] += ByteToString(SendBuf[i]);
			}
			RecordInfo[0]+="\r\n";
			nRet=CommandEX_Addr(MacAddr,RecvBuf,msgDataLen,RecordInfo);
			if(nRet!= 0)
			{
	 		 	if(Debug)
	 		 		LogUtil.i(TAG1,"K720_ULReadBlock("+MacAddr+", "+SectorAddr+", BlockData, RecordInfo)->CommandEX_Addr return "+nRet);
				return nRet;
			}
			if(RecvBuf[6]!=SendBuf[5])
			{
				if(Debug)
				    LogUtil.i(TAG1,"K720_ULReadBlock("+MacAddr+", "+SectorAddr+", BlockData, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
				return ERR;
			}
			else
			{
				if(RecvBuf[5]=='N'&&RecvBuf[8]== 0)
				{
					if(Debug)
					    LogUtil.i(TAG1,"K720_ULReadBlock("+MacAddr+", "+SectorAddr+", BlockData, RecordInfo) return Bad_Parameter");
					return Bad_Parameter;
				}
				else if(RecvBuf[5]== 'P')
				{
					// A 16-byte reply copies 16 bytes from index 8. BlockData must hold
					// msgDataLen[0] − 10 bytes.
					CopyArray(BlockData,0,RecvBuf,8,msgDataLen[0]-10);
					if(Debug)
					    LogUtil.i(TAG1,"K720_ULReadBlock("+MacAddr+", "+SectorAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return OK");
					return OK;
				}
				else
				{
					if(Debug)
					    LogUtil.i(TAG1,"K720_ULReadBlock("+MacAddr+", "+SectorAddr+", BlockData, RecordInfo) return "+RecvBuf[8]);
					return RecvBuf[8];	
				}
			}	
	    }
	    
	    
	    /**
	     * Writes 16 bytes with '=' '3' and one index byte from 0–15. The 26-byte frame uses a
	     * 30-byte buffer.
	     */
	    public synchronized int K720_ULWriteBlock(byte MacAddr,byte SectorAddr,byte[] BlockData,String[] RecordInfo)
	    {
	    	byte[] SendBuf=new byte[30];
	    	byte[] RecvBuf=new byte[40];
	    	int[]msgDataLen=new int[2];
	    	int nSendLen,nRet,i;
	    	SendBuf[0]=STX;
			if(MacAddr<0||MacAddr>15)
			{
				if(Debug)
					LogUtil.i(TAG1,"K720_ULWriteBlock("+MacAddr+", "+SectorAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return Bad_Parameter");
				return Bad_Parameter;
			}
			else if(MacAddr>=0&&MacAddr<=9)
			{
				SendBuf[1]=0x30;
				SendBuf[2]=(byte) ('0'+MacAddr);
			}
			else
			{
				SendBuf[1]=0x31;
				SendBuf[2]=(byte) ('0'+MacAddr-10);
			}
			if(SectorAddr<0||SectorAddr>15)
			{
				return  Bad_Parameter;
			}
	    	SendBuf[3]=0;
	    	// 0x13 is 19 payload bytes: command bytes, index and 16 data bytes.
	    	SendBuf[4]=0x13;
	    	SendBuf[5]='=';
	    	SendBuf[6]='3';
	    	SendBuf[7]=SectorAddr;
	    	// BlockData must supply 16 bytes, which are placed at indexes 8–23 before ETX at 24
	    	// and XOR at 25.
	    	CopyArray(SendBuf,8,BlockData,0,16);
			SendBuf[24]=3;
			SendBuf[25]=CalXOR(SendBuf,25);
			nSendLen=26;
			nRet=SendData(SendBuf,nSendLen);
			if(nRet!=OK)
			{
				if(Debug)
					LogUtil.i(TAG1,"K720_ULWriteBlock("+MacAddr+", "+SectorAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo)->SendData return "+nRet);
				return nRet;
			}
			RecordInfo[0]="TX: ";
			for(i=0;i<nSendLen;i++) {
				RecordInfo[0] += ByteToString(SendBuf[i]);
			}
			RecordInfo[0]+="\r\n";
			nRet=CommandEX_Addr(MacAddr,RecvBuf,msgDataLen,RecordInfo);
			if(nRet!= 0)
			{
	 		 	if(Debug)
	 		 		LogUtil.i(TAG1,"K720_ULWriteBlock("+MacAddr+", "+SectorAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo)->CommandEX_Addr return "+nRet);
				return nRet;
			}
			if(RecvBuf[6]!=SendBuf[5])
			{
				if(Debug)
				    LogUtil.i(TAG1,"K720_ULWriteBlock("+MacAddr+", "+SectorAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
				return ERR;
			}
			else
			{
				if(RecvBuf[5]=='N'&&RecvBuf[8]== 0)
				{
					if(Debug)
					    LogUtil.i(TAG1,"K720_ULWriteBlock("+MacAddr+", "+SectorAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return Bad_Parameter");
					return Bad_Parameter;
				}
				else if(RecvBuf[5]== 'P')
				{
					if(Debug)
					    LogUtil.i(TAG1,"K720_ULWriteBlock("+MacAddr+", "+SectorAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return OK");
					return OK;
				}
				else
				{
					if(Debug)
					    LogUtil.i(TAG1,"K720_ULWriteBlock("+MacAddr+", "+SectorAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return "+RecvBuf[8]);
					return RecvBuf[8];	
				}
			}	
	    }


    /**
     * Sends the halt command to the reader at the given address.
     *
     * @param MacAddr RF module Address(0x00-0x0F)
     * @param RecordInfo Record information
     * @return status value:
     *  0=success, RecordInfo provide the information;
     *  -1=the reply does not belong to the command sent;
     *  -200=Command parameter is incorrect;
     *  otherwise the error returned by the send or receive step, or the error code in the reply.
     */
    public synchronized int K720_ULHalt(byte MacAddr, String[] RecordInfo)
    {
        // Only the first 9 bytes of this buffer form the frame.
        byte[] SendBuf = new byte[27];
        byte[] RecvBuf = new byte[40];
        int[] msgDataLen = new int[2];

        SendBuf[0] = STX;
        if (MacAddr >= 0x00 && MacAddr <= 0x0F)
        {
            // address is sent as two ASCII digits
            switch (MacAddr)
            {
                // Cases 0–9 share the first branch. The default then only sees 10–15, because the
                // enclosing test has already rejected every other value.
                case 0x00:
                case 0x01:
                case 0x02:
                case 0x03:
                case 0x04:
                case 0x05:
                case 0x06:
                case 0x07:
                case 0x08:
                case 0x09:
                    SendBuf[1] = 0x30;
                    SendBuf[2] = (byte)(0x30 + MacAddr);
                    break;
                default:
                    SendBuf[1] = 0x31;
                    SendBuf[2] = (byte)(0x30 + MacAddr - 0x0A);
                    break;
            }
            SendBuf[3] = 0;
            SendBuf[4] = 2;
            SendBuf[5] = (byte)'=';
            SendBuf[6] = '4';
            SendBuf[7] = (byte)0x03;
            SendBuf[8] = CalXOR(SendBuf, 8);
            int nSendLen = 9;
            // Command bytes '=' '4' and no parameters. The ACK/ENQ exchange and the reply checks
            // follow as for the other commands.
            int nRet = SendData(SendBuf, 9);
            if (nRet != OK)
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULHalt("+MacAddr+", RecordInfo)->SendData return "+nRet);
                }
                return nRet;
            }

            RecordInfo[0] = "TX: " ;
            for(int i = 0; i < nSendLen; i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
            if (nRet != 0)
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULHalt("+MacAddr+", RecordInfo)->CommandEX_Addr return "+nRet);
                }
                return nRet;
            }

            if (RecvBuf[6] != SendBuf[5])
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULHalt("+MacAddr+", RecordInfo)->RecvBuf[6] != SendBuf[5] return "+ERR);
                }
                return ERR;
            }
            if (RecvBuf[5] == 'N' && RecvBuf[8] == 0x00)
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULHalt("+MacAddr+", RecordInfo) return Bad_Parameter");
                }
                return Bad_Parameter;
            }
            if (RecvBuf[5] != 'P')
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULHalt("+MacAddr+", RecordInfo) return "+RecvBuf[8]);
                }
                return RecvBuf[8];
            }
            if(Debug){
                LogUtil.i(TAG1, "K720_ULHalt("+MacAddr+", RecordInfo) return OK");
            }
            return OK;
        }
        else
        {
            if(Debug){
                LogUtil.i(TAG1, "K720_ULHalt("+MacAddr+", RecordInfo) return Bad_Parameter");
            }
            return Bad_Parameter;
        }
    }

    /**
     * Reads a UID with 'H' '0'. Unlike the other ID readers, it checks the data count against Uid
     * and RecvBuf before copying.
     */
    public synchronized int K720_15693GetUid(byte MacAddr,byte[] Uid,String[] RecordInfo)
    {
        byte[] SendBuf = new byte[10];
        byte[] RecvBuf = new byte[40];
        int[] msgDataLen = new int[2];
        SendBuf[0] = STX;
        if (MacAddr >= 0x00 && MacAddr <= 0x0F)
        {
            switch (MacAddr)
            {
                case 0x00:
                case 0x01:
                case 0x02:
                case 0x03:
                case 0x04:
                case 0x05:
                case 0x06:
                case 0x07:
                case 0x08:
                case 0x09:
                    SendBuf[1] = 0x30;
                    SendBuf[2] = (byte)(0x30 + MacAddr);
                    break;
                default:
                    SendBuf[1] = 0x31;
                    SendBuf[2] = (byte)(0x30 + MacAddr - 0x0A);
                    break;
            }
            SendBuf[3] = 0x00;
            SendBuf[4] = 0x02;
            SendBuf[5]	= 'H';
            SendBuf[6]	= '0';
            SendBuf[7]	= 0x03;
            SendBuf[8]	= CalXOR(SendBuf, 8);
            int nSendLen = 9;
            int nRet = SendData(SendBuf, 9);
            if (nRet != OK)
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet);
                }
                return nRet;
            }

            RecordInfo[0] = "TX: " ;
            for(int i = 0; i < nSendLen; i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
            if (nRet != 0)
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet);
                }
                return nRet;
            }

            if (RecvBuf[6] != SendBuf[5])
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return "+ERR);
                }
                return ERR;
            }
            if (RecvBuf[5] == 'N' && RecvBuf[8] == 0x00)
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter");
                }
                return Bad_Parameter;
            }
            if (RecvBuf[5] != 'P')
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]);
                }
                return RecvBuf[8];
            }
            // The data count is msgDataLen[0] − 10. A count below 0, larger than Uid, or running
            // past RecvBuf gives ERR before anything is copied. Example: length field 11 gives an
            // 18-byte frame and 8 UID bytes.
            int nUidLen = msgDataLen[0]-10;
            if (nUidLen < 0 || nUidLen > Uid.length || 8 + nUidLen > RecvBuf.length)
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_15693GetUid("+MacAddr+", Uid, RecordInfo) reply length "+msgDataLen[0]+" return "+ERR);
                }
                return ERR;
            }
            CopyArray(Uid, 0, RecvBuf, 8, nUidLen);
            if(Debug){
                LogUtil.i(TAG1, "K720_15693GetUid("+MacAddr+", \""+ByteArrayToString(Uid, 4)+"\", RecordInfo) return OK");
            }
            return OK;
        }
        else
        {
            if(Debug){
                LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter");
            }
            return Bad_Parameter;
        }
    }

    /**
     * Reads BlockLen blocks starting at BlockAddr with 'H' '1', optionally addressed to one UID.
     * The data go to _BlockData, and the reply's final payload byte goes to ReadBlockLen[0].
     */
    public synchronized int K720_15693ReadData(byte MacAddr, boolean bUid, byte[] Uid, byte BlockAddr, byte BlockLen, byte[] _BlockData, byte[] ReadBlockLen, String[] RecordInfo)
    {
        byte[] SendBuf = new byte[30];
        // 300 bytes, so replies with up to 293 payload bytes pass CommandEX_Addr.
        byte[] RecvBuf = new byte[300];
        int[] msgDataLen = new int[2];
        int n=0;
        SendBuf[0] = STX;
        if (MacAddr >= 0x00 && MacAddr <= 0x0F)
        {
            switch (MacAddr)
            {
                case 0x00:
                case 0x01:
                case 0x02:
                case 0x03:
                case 0x04:
                case 0x05:
                case 0x06:
                case 0x07:
                case 0x08:
                case 0x09:
                    SendBuf[1] = 0x30;
                    SendBuf[2] = (byte)(0x30 + MacAddr);
                    break;
                default:
                    SendBuf[1] = 0x31;
                    SendBuf[2] = (byte)(0x30 + MacAddr - 0x0A);
                    break;
            }
            // n is the number of UID bytes in the frame, 8 or 0, and every later index shifts by
            // n.
            if(bUid)
            {
                n=8;
            }
            else
            {
                n=0;
            }

            SendBuf[3] = 0x00;
            // Payload 5 + n: two command bytes, the flag byte, block address and block count. The
            // frame is 12 bytes without a UID and 20 with one.
            SendBuf[4] = (byte)(2+3+n);
            SendBuf[5] = 'H';
            SendBuf[6] = '1';
            if(bUid)
            {
                // Flag byte 0x22 when a UID follows, and 0x02 when none does.
                SendBuf[7] = 0x22;
                try
                {
                    // Uid must hold at least 8 bytes. A null or shorter array makes arraycopy
                    // throw, and Bad_Parameter is returned before anything is sent.
                    System.arraycopy(Uid, 0, SendBuf, 8, 8);
                }
                catch(Exception e)
                {
                    return Bad_Parameter;
                }
            }
            else
            {
                SendBuf[7] = 0x02;
            }
            SendBuf[8+n] = BlockAddr;
            SendBuf[9+n] =  BlockLen;
            SendBuf[10+n] =	0x03;
            SendBuf[11+n] =	CalXOR(SendBuf, 11+n);
            int nSendLen = 12+n;
            int nRet = SendData(SendBuf, 12+n);
            if (nRet != OK)
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet);
                }
                return nRet;
            }

            RecordInfo[0] = "TX: " ;
            for(int i = 0; i < nSendLen; i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
            if (nRet != 0)
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet);
                }
                return nRet;
            }

            if (RecvBuf[6] != SendBuf[5])
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return "+ERR);
                }
                return ERR;
            }
            if (RecvBuf[5] == 'N' && RecvBuf[8] == 0x00)
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter");
                }
                return Bad_Parameter;
            }
            if (RecvBuf[5] != 'P')
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]);
                }
                return RecvBuf[8];
            }
            // length field of the reply
            n=(RecvBuf[3]&0xFF)*256+(RecvBuf[4]&0xFF);
            // n is reused for the reply's payload length. That payload holds the status, the echo,
            // one more byte, n − 4 data bytes and a final byte for ReadBlockLen, so n = 12 copies
            // 8 bytes from index 8 and takes ReadBlockLen from index 16. The test keeps both reads
            // inside RecvBuf and the copy inside _BlockData, and returns ERR otherwise.
            if (n < 4 || n + 4 >= RecvBuf.length || n - 4 > _BlockData.length)
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_15693ReadData("+MacAddr+", RecordInfo) reply length "+n+" return "+ERR);
                }
                return ERR;
            }
            CopyArray(_BlockData, 0, RecvBuf, 8, n-4);
            ReadBlockLen[0] = RecvBuf[n+4];
            if(Debug){
                LogUtil.i(TAG1, "K720_15693GetUid("+MacAddr+", \""+ByteArrayToString(Uid, 4)+"\", RecordInfo) return OK");
            }
            return OK;
        }
        else
        {
            if(Debug){
                LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter");
            }
            return Bad_Parameter;
        }
    }

    /**
     * Writes BlockLen four-byte blocks from _BlockData, starting at BlockAddr, with 'H' '2',
     * optionally addressed to one UID. The reply's first data byte goes to WriteBlockLen[0].
     */
    public synchronized int K720_15693WriteData(byte MacAddr, boolean bUid, byte[] Uid, byte BlockAddr, byte BlockLen, byte[] _BlockData, byte[] WriteBlockLen, String[] RecordInfo)
    {
        byte[] SendBuf = new byte[300];
        byte[] RecvBuf = new byte[300];
        int[] msgDataLen = new int[2];
        int n=0;
        SendBuf[0] = STX;
        if (MacAddr >= 0x00 && MacAddr <= 0x0F)
        {
            switch (MacAddr)
            {
                case 0x00:
                case 0x01:
                case 0x02:
                case 0x03:
                case 0x04:
                case 0x05:
                case 0x06:
                case 0x07:
                case 0x08:
                case 0x09:
                    SendBuf[1] = 0x30;
                    SendBuf[2] = (byte)(0x30 + MacAddr);
                    break;
                default:
                    SendBuf[1] = 0x31;
                    SendBuf[2] = (byte)(0x30 + MacAddr - 0x0A);
                    break;
            }
            if(bUid)
            {
                n=8;
            }
            else
            {
                n=0;
            }

            // Payload 5 + 4 × BlockLen + n, split into high and low bytes. BlockLen 2 without a
            // UID gives 13 and a 20-byte frame.
            SendBuf[3] = (byte)((2+3+4*BlockLen+n)/256);
            SendBuf[4] = (byte)((2+3+4*BlockLen+n)%256);
            SendBuf[5] = 'H';
            SendBuf[6] = '2';
            if(bUid)
            {
                SendBuf[7] = 0x22;
                try
                {
                    System.arraycopy(Uid, 0, SendBuf, 8, 8);
                }
                catch(Exception e){return Bad_Parameter;}
            }
            else
            {
                SendBuf[7] = 0x02;
            }
            SendBuf[8+n] = BlockAddr;
            SendBuf[9+n] =  BlockLen;
            try
            {
                // _BlockData must hold at least 4*BlockLen bytes, or Bad_Parameter is returned.
                System.arraycopy(_BlockData, 0, SendBuf, 10+n, 4*BlockLen);
            }
            catch(Exception e){return Bad_Parameter;}

            // ETX goes at 10 + n + 4 × BlockLen, just after the data, and the XOR follows at the
            // next index.
            SendBuf[10+n+4*BlockLen] =	0x03;
            SendBuf[11+n+4*BlockLen] =	CalXOR(SendBuf, 11+n+4*BlockLen);
            int nSendLen=12+n+4*BlockLen;

            int nRet = SendData(SendBuf, 12+n+4*BlockLen);
            if (nRet != OK)
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet);
                }
                return nRet;
            }

            RecordInfo[0] = "TX: " ;
            for(int i = 0; i < nSendLen; i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
            if (nRet != 0)
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet);
                }
                return nRet;
            }

            if (RecvBuf[6] != SendBuf[5])
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return "+ERR);
                }
                return ERR;
            }
            if (RecvBuf[5] == 'N' && RecvBuf[8] == 0x00)
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter");
                }
                return Bad_Parameter;
            }
            if (RecvBuf[5] != 'P')
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]);
                }
                return RecvBuf[8];
            }
            // First data byte of the reply, at index 8.
            WriteBlockLen[0]=RecvBuf[8];
            if(Debug){
                LogUtil.i(TAG1, "K720_15693GetUid("+MacAddr+", \""+ByteArrayToString(Uid, 4)+"\", RecordInfo) return OK");
            }
            return OK;
        }
        else
        {
            if(Debug){
                LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter");
            }
            return Bad_Parameter;
        }
    }

    /**
     * Sends 'H' '3' with the flag byte and, when bUid is set, the 8-byte UID. Returns OK only on a
     * 'P' reply and returns no data.
     */
    public synchronized int K720_15693ChooseCard(byte MacAddr, boolean bUid, byte[] Uid,  String[] RecordInfo)
    {
        byte[] SendBuf = new byte[300];
        byte[] RecvBuf = new byte[300];
        int[] msgDataLen = new int[2];
        int n=0;
        SendBuf[0] = STX;
        if (MacAddr >= 0x00 && MacAddr <= 0x0F)
        {
            switch (MacAddr)
            {
                case 0x00:
                case 0x01:
                case 0x02:
                case 0x03:
                case 0x04:
                case 0x05:
                case 0x06:
                case 0x07:
                case 0x08:
                case 0x09:
                    SendBuf[1] = 0x30;
                    SendBuf[2] = (byte)(0x30 + MacAddr);
                    break;
                default:
                    SendBuf[1] = 0x31;
                    SendBuf[2] = (byte)(0x30 + MacAddr - 0x0A);
                    break;
            }
            if(bUid)
            {
                n=8;
            }
            else
            {
                n=0;
            }

            // Payload 3 + n: two command bytes and the flag byte, plus the UID when given. The
            // frame is 10 or 18 bytes.
            SendBuf[3] = (byte)((2+1+n)/256);
            SendBuf[4] = (byte)((2+1+n)%256);
            SendBuf[5] = 'H';
            SendBuf[6] = '3';
            if(bUid)
            {
                SendBuf[7] = 0x22;
                try
                {
                    System.arraycopy(Uid, 0, SendBuf, 8, 8);
                }
                catch(Exception e)
                {
                    return Bad_Parameter;
                }
            }
            else
            {
                SendBuf[7] = 0x02;
            }

            SendBuf[8+n] =	0x03;
            SendBuf[9+n] =	CalXOR(SendBuf, 9+n);
            int nSendLen=10+n;

            int nRet = SendData(SendBuf, 10+n);
            if (nRet != OK)
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet);
                }
                return nRet;
            }

            RecordInfo[0] = "TX: " ;
            for(int i = 0; i < nSendLen; i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
            if (nRet != 0)
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet);
                }
                return nRet;
            }

            if (RecvBuf[6] != SendBuf[5])
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return "+ERR);
                }
                return ERR;
            }
            if (RecvBuf[5] == 'N' && RecvBuf[8] == 0x00)
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter");
                }
                return Bad_Parameter;
            }
            if (RecvBuf[5] != 'P')
            {
                if(Debug){
                    LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]);
                }
                return RecvBuf[8];
            }
            // No data is copied and no debug line is written on success.
            return OK;
        }
        else
        {
            if(Debug){
                LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter");
            }
            return Bad_Parameter;
        }
    }

/**
 * ISO 15693 command senders: each builds a frame for one tag command, sends it,
 * and checks the reply.
 */
public synchronized int K720_15693GetMessage(byte MacAddr, boolean bUid, byte Uid[], byte Message[] ,String[] RecordInfo)
{
	// Sends 0x48 0x34 with the flag byte and an optional UID, then copies 15 reply bytes from
	// index 8 into Message.
	byte[] SendBuf= new byte[300];
	byte[] RecvBuf= new byte[300];
	int nRet;
	int nSendLen;
	int[] msgDataLen = new int[2];
	int n;
	
	SendBuf[0] = STX;
    
    if (MacAddr < 0x00 || MacAddr > 0x0F)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter"); }
		return Bad_Parameter;
	}
	else if (MacAddr >= 0x00 && MacAddr <= 0x09)
	{
		SendBuf[1]= 0x30;
		SendBuf[2]= (byte)(0x30 + MacAddr);
	}
	else 
	{
		SendBuf[1]= (byte)0x31;
		SendBuf[2]= (byte)(0x30 + MacAddr - 0x0A);
	}

	if (bUid) { n = 8; } else { n = 0; }

	// Payload 3 + n, as in K720_15693ChooseCard.
	SendBuf[3]= (byte)((3+n) / 256);
	SendBuf[4]= (byte)((3+n) % 256);
	SendBuf[5]= 0x48;
	SendBuf[6]= 0x34;
	if (bUid)
	{
		SendBuf[7]= 0x22;															//addressed mode, UID follows
		try{System.arraycopy(Uid, 0, SendBuf, 8, 8);}catch(Exception e){return Bad_Parameter;}
	}
	else
	{
		SendBuf[7]= 0x02;
	}	
	SendBuf[8+n]= 0x03;
	
	SendBuf[9+n]= CalXOR(SendBuf, 9+n);

	nSendLen = 10+n;

	nRet= SendData(SendBuf, 10+n);

	if (nRet != OK)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet); }
		return(nRet);
	}

	RecordInfo[0]= "TX: ";
	for (int i=0; i<nSendLen; i++) {	
		RecordInfo[0]= RecordInfo[0] + ByteToString(SendBuf[i]);
	}
	RecordInfo[0]= RecordInfo[0] + "\r\n";

	nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
	if (nRet != 0)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet); }
		return nRet;
	}
	if(RecvBuf[6] != SendBuf[5])
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1"); }
		return(ERR);
	}
	else if(RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter"); }
		return(Bad_Parameter);
	}
	else if(RecvBuf[5] != 0x50)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]); }
		return (RecvBuf[8]);
	}
	else
	{
		// A fixed 15 bytes are copied from index 8 whatever the reply length, so Message needs
		// room for 15.
		try{System.arraycopy(RecvBuf, 8, Message, 0, 15);}catch(Exception e){}
		
		return (OK);
	}
}

/**
 * Sends 0x48 0x35 with the flag, an optional UID, the first block and the block count. On success
 * the reply's data bytes go to BlockLockStatus and its final payload byte to ReadBlockLen[0].
 */
public synchronized int K720_15693ReadSafeBit(byte MacAddr, boolean bUid, byte Uid[], byte BlockAddr, byte BlockLen,
		byte[] ReadBlockLen, byte BlockLockStatus[], String[] RecordInfo)
{
	byte[] SendBuf= new byte[300];
	byte[] RecvBuf= new byte[300];
	int nRet;
	int nSendLen;
	int[] msgDataLen = new int[2];
	int n;
	
	SendBuf[0] = STX;
    
    if (MacAddr < 0x00 || MacAddr > 0x0F)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter"); }
		return Bad_Parameter;
	}
	else if (MacAddr >= 0x00 && MacAddr <= 0x09)
	{
		SendBuf[1]= 0x30;
		SendBuf[2]= (byte)(0x30 + MacAddr);
	}
	else 
	{
		SendBuf[1]= (byte)0x31;
		SendBuf[2]= (byte)(0x30 + MacAddr - 0x0A);
	}

	if (bUid) { n = 8; } else { n = 0; }

	// Payload 5 + n: command bytes, flag, block address and block count.
	SendBuf[3]= (byte)((5+n) / 256);
	SendBuf[4]= (byte)((5+n) % 256);
	SendBuf[5]= 0x48;
	SendBuf[6]= 0x35;
	if (bUid)
	{
		SendBuf[7]= 0x22;															//addressed mode, UID follows
		try{System.arraycopy(Uid, 0, SendBuf, 8, 8);}catch(Exception e){return Bad_Parameter;}
	}
	else
	{
		SendBuf[7]= 0x02;
	}

	SendBuf[8+n]= BlockAddr;
	SendBuf[9+n]= BlockLen;
	SendBuf[10+n]= 0x03;

	SendBuf[11+n]= CalXOR(SendBuf, 11+n);

	nSendLen = 12+n;

	nRet= SendData(SendBuf, 12+n);

	if (nRet != OK)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet); }
		return(nRet);
	}

	RecordInfo[0]= "TX: ";
	for (int i=0; i<nSendLen; i++) {	
		RecordInfo[0]= RecordInfo[0] + ByteToString(SendBuf[i]);
	}
	RecordInfo[0]= RecordInfo[0] + "\r\n";

	nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
	if (nRet != 0)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet); }
		return nRet;
	}
	if(RecvBuf[6] != SendBuf[5])
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1"); }
		return(ERR);
	}
	else if(RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter"); }
		return(Bad_Parameter);
	}
	else if(RecvBuf[5] != 0x50)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]); }
		return (RecvBuf[8]);
	}
	else
	{
		// Same reply layout as K720_15693ReadData: ReLen − 4 bytes from index 8, then the byte at
		// ReLen + 4. ReLen 9 copies 5 bytes from indexes 8–12 and takes index 13.
		int ReLen = ((RecvBuf[3] & 0xff) * 256) + (RecvBuf[4] & 0xff);
		try{System.arraycopy(RecvBuf, 8, BlockLockStatus, 0, ReLen-4);}catch(Exception e){}
		
		ReadBlockLen[0] = RecvBuf[ReLen+4];
		
		return (OK);
	}
}

/**
 * Sends 0x48 0x36 with the flag, an optional UID and the single WriteBit byte. Returns OK on a 'P'
 * reply, and nothing is copied back.
 */
public synchronized int K720_15693WriteDSFID(byte MacAddr, boolean bUid, byte Uid[], byte WriteBit, String[] RecordInfo)
{
	byte[] SendBuf= new byte[300];
	byte[] RecvBuf= new byte[300];
	int nRet;
	int nSendLen;
	int[] msgDataLen = new int[2];
	int n;
	
	SendBuf[0] = STX;
    
    if (MacAddr < 0x00 || MacAddr > 0x0F)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter"); }
		return Bad_Parameter;
	}
	else if (MacAddr >= 0x00 && MacAddr <= 0x09)
	{
		SendBuf[1]= 0x30;
		SendBuf[2]= (byte)(0x30 + MacAddr);
	}
	else 
	{
		SendBuf[1]= (byte)0x31;
		SendBuf[2]= (byte)(0x30 + MacAddr - 0x0A);
	}

	if (bUid) { n = 8; } else { n = 0; }

	// Payload 4 + n: command bytes, flag and WriteBit; the frame is 11 or 19 bytes.
	SendBuf[3]= (byte)((4+n) / 256);
	SendBuf[4]= (byte)((4+n) % 256);
	SendBuf[5]= 0x48;
	SendBuf[6]= 0x36;
	if (bUid)
	{
		SendBuf[7]= 0x22;															//addressed mode, UID follows
		try{System.arraycopy(Uid, 0, SendBuf, 8, 8);}catch(Exception e){return Bad_Parameter;}
	}
	else
	{
		SendBuf[7]= 0x02;
	}
	
	SendBuf[8+n]= WriteBit;
	SendBuf[9+n]= 0x03;

	SendBuf[10+n]= CalXOR(SendBuf, 10+n);

	nSendLen = 11+n;

	nRet= SendData(SendBuf, 11+n);

	if (nRet != OK)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet); }
		return(nRet);
	}

	RecordInfo[0]= "TX: ";
	for (int i=0; i<nSendLen; i++) {	
		RecordInfo[0]= RecordInfo[0] + ByteToString(SendBuf[i]);
	}
	RecordInfo[0]= RecordInfo[0] + "\r\n";

	nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
	if (nRet != 0)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet); }
		return nRet;
	}
	if(RecvBuf[6] != SendBuf[5])
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1"); }
		return(ERR);
	}
	else if(RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter"); }
		return(Bad_Parameter);
	}
	else if(RecvBuf[5] != 0x50)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]); }
		return (RecvBuf[8]);
	}
	else
	{
		return (OK);
	}
}

/**
 * Same frame as K720_15693WriteDSFID, with second command byte 0x37.
 */
public synchronized int K720_15693WriteAFI(byte MacAddr, boolean bUid, byte Uid[], byte WriteBit, String[] RecordInfo)
{
	byte[] SendBuf= new byte[300];
	byte[] RecvBuf= new byte[300];
	int nRet;
	int nSendLen;
	int[] msgDataLen = new int[2];
	int n;
	
	SendBuf[0] = STX;
    
    if (MacAddr < 0x00 || MacAddr > 0x0F)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter"); }
		return Bad_Parameter;
	}
	else if (MacAddr >= 0x00 && MacAddr <= 0x09)
	{
		SendBuf[1]= 0x30;
		SendBuf[2]= (byte)(0x30 + MacAddr);
	}
	else 
	{
		SendBuf[1]= (byte)0x31;
		SendBuf[2]= (byte)(0x30 + MacAddr - 0x0A);
	}

	if (bUid) { n = 8; } else { n = 0; }

	SendBuf[3]= (byte)((4+n) / 256);
	SendBuf[4]= (byte)((4+n) % 256);
	SendBuf[5]= 0x48;
	SendBuf[6]= 0x37;
	if (bUid)
	{
		SendBuf[7]= 0x22;															//addressed mode, UID follows
		try{System.arraycopy(Uid, 0, SendBuf, 8, 8);}catch(Exception e){return Bad_Parameter;}
	}
	else
	{
		SendBuf[7]= 0x02;
	}
	
	// WriteBit is the only parameter byte, after the optional UID.
	SendBuf[8+n]= WriteBit;
	SendBuf[9+n]= 0x03;

	SendBuf[10+n]= CalXOR(SendBuf, 10+n);

	nSendLen = 11+n;

	nRet= SendData(SendBuf, 11+n);

	if (nRet != OK)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet); }
		return(nRet);
	}

	RecordInfo[0]= "TX: ";
	for (int i=0; i<nSendLen; i++) {	
		RecordInfo[0]= RecordInfo[0] + ByteToString(SendBuf[i]);
	}
	RecordInfo[0]= RecordInfo[0] + "\r\n";

	nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
	if (nRet != 0)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet); }
		return nRet;
	}
	if(RecvBuf[6] != SendBuf[5])
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1"); }
		return(ERR);
	}
	else if(RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter"); }
		return(Bad_Parameter);
	}
	else if(RecvBuf[5] != 0x50)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]); }
		return (RecvBuf[8]);
	}
	else
	{
		return (OK);
	}
}

/**
 * Same frame as K720_15693WriteDSFID, with second command byte 0x3A and LockAddress as the
 * parameter byte.
 */
public synchronized int K720_15693LockBlock(byte MacAddr, boolean bUid, byte Uid[], byte LockAddress, String[] RecordInfo)
{
	byte[] SendBuf= new byte[300];
	byte[] RecvBuf= new byte[300];
	int nRet;
	int nSendLen;
	int[] msgDataLen = new int[2];
	int n;
	
	SendBuf[0] = STX;
    
    if (MacAddr < 0x00 || MacAddr > 0x0F)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter"); }
		return Bad_Parameter;
	}
	else if (MacAddr >= 0x00 && MacAddr <= 0x09)
	{
		SendBuf[1]= 0x30;
		SendBuf[2]= (byte)(0x30 + MacAddr);
	}
	else 
	{
		SendBuf[1]= (byte)0x31;
		SendBuf[2]= (byte)(0x30 + MacAddr - 0x0A);
	}

	if (bUid) { n = 8; } else { n = 0; }

	SendBuf[3]= (byte)((4+n) / 256);
	SendBuf[4]= (byte)((4+n) % 256);
	SendBuf[5]= 0x48;
	SendBuf[6]= 0x3A;
	if (bUid)
	{
		SendBuf[7]= 0x22;															//addressed mode, UID follows
		try{System.arraycopy(Uid, 0, SendBuf, 8, 8);}catch(Exception e){return Bad_Parameter;}
	}
	else
	{
		SendBuf[7]= 0x02;
	}
	
	SendBuf[8+n]= LockAddress;
	SendBuf[9+n]= 0x03;

	SendBuf[10+n]= CalXOR(SendBuf, 10+n);

	nSendLen = 11+n;

	nRet= SendData(SendBuf, 11+n);

	if (nRet != OK)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet); }
		return(nRet);
	}

	RecordInfo[0]= "TX: ";
	for (int i=0; i<nSendLen; i++) {	
		RecordInfo[0]= RecordInfo[0] + ByteToString(SendBuf[i]);
	}
	RecordInfo[0]= RecordInfo[0] + "\r\n";

	nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
	if (nRet != 0)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet); }
		return nRet;
	}
	if(RecvBuf[6] != SendBuf[5])
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1"); }
		return(ERR);
	}
	else if(RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter"); }
		return(Bad_Parameter);
	}
	else if(RecvBuf[5] != 0x50)
	{
		if(Debug==true) { LogUtil.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]); }
		return (RecvBuf[8]);
	}
	else
	{
		return (OK);
	}
}


	

	/**
	 * Sends 0x48 0x3B with the flag byte, an optional UID and no other parameter. Returns OK on a
	 * 'P' reply, and nothing is copied back; the frame is 10 or 18 bytes.
	 */
	public synchronized int K720_15693LockAFI(byte MacAddr, boolean bUid, byte[] Uid, String[] RecordInfo){
		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int msgDataLen[] = new int[2];
		SendBuf[0] = STX;
		
		// 判斷此API呼叫所傳入之MacAddr參數是否有錯誤，若無錯誤時才送出至K720
		if (MacAddr >= 0 && MacAddr <= 15){
			if (MacAddr >= 0 && MacAddr <= 9){
				SendBuf[1] = 0x30;
				SendBuf[2] = (byte)(0x30 + MacAddr);
			}
	        else{
	        	SendBuf[1] = 0x31;
	        	SendBuf[2] = (byte)(0x30 + (MacAddr - 10));
	        }
			
			// n is 8 when the UID is included, which moves ETX and XOR 8 places later.
			int n = 0;
			if (bUid)
				n = 8;
			else
				n = 0;
			SendBuf[3] = (byte) ((3+n) / 256); // 訊息長度高位元組
			SendBuf[4] = (byte) ((3+n) % 256); // 訊息長度低位元組			
			SendBuf[5] = 0x48; // "H"									
			SendBuf[6] = 0x3B; // 命令碼 															
			if (bUid){
				SendBuf[7] = 0x22; // 帶UID時的旗標
				try{
					// A null Uid or one shorter than 8 bytes makes arraycopy throw before copying
					// anything, and Bad_Parameter is returned before a frame goes out.
					System.arraycopy(Uid, 0, SendBuf, 8, 8);
				}catch(Exception e){
					return Bad_Parameter;
				}
			} else
				SendBuf[7] = 2;
				
			SendBuf[8+n] = 0x03; // ETX	
			SendBuf[9+n] = CalXOR(SendBuf, 9+n);		
			int nSendLen = 10+n;
			int nRet= SendData(SendBuf, 10+n);
			if (nRet != OK){
				if(Debug)LogUtil.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet);
	            return nRet;
	        }
			
			RecordInfo[0] = "TX: ";
			for ( int i = 0; i < nSendLen; ++i )
				RecordInfo[0] += ByteToString(SendBuf[i]);
			RecordInfo[0] += "\r\n";
			
			// 接收K720的回傳訊息			
			nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
			if (nRet != 0){
				if(Debug)LogUtil.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet);
	            return nRet;
	        }		   					
	
			// 判斷收到的命令是否正確
	        if (RecvBuf[6] != SendBuf[5])
	        {
	            if(Debug)LogUtil.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
	            return ERR;
	        }
	        // 依照不同的命令回傳值來判斷
	        // 在此命令中，RecvBuf[8]=0表示收到錯誤的參數
	        if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0)
	        {
	            if(Debug)LogUtil.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+"Bad_Parameter");
	            return Bad_Parameter;
	        }
	        // 收到的命令並不是0x50的話，表示此命令有錯誤，並回傳錯誤訊息=RecvBuf[8]			
	        else if (RecvBuf[5] != 0x50)
	        {
	            if(Debug)LogUtil.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]);
	            return RecvBuf[8];
	        }	
	        return OK;
		}else{
			if(Debug)LogUtil.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+"Bad_Parameter");  
			return Bad_Parameter;
		}
	}	
	
	/**
	 * Identical to K720_15693LockAFI except for command byte 0x3C.
	 */
	public synchronized int K720_15693LockDSFID(byte MacAddr, boolean bUid, byte[] Uid, String[] RecordInfo){
		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int msgDataLen[] = new int[2];
		SendBuf[0] = STX;
		
		// 判斷此API呼叫所傳入之MacAddr參數是否有錯誤，若無錯誤時才送出至K720
		if (MacAddr >= 0 && MacAddr <= 15){
			if (MacAddr >= 0 && MacAddr <= 9){
				SendBuf[1] = 0x30;
				SendBuf[2] = (byte)(0x30 + MacAddr);
			}
	        else{
	        	SendBuf[1] = 0x31;
	        	SendBuf[2] = (byte)(0x30 + (MacAddr - 10));
	        }
			
			int n = 0;
			if (bUid)
				n = 8;
			else
				n = 0;
			SendBuf[3] = (byte) ((3+n) / 256); // 訊息長度高位元組
			SendBuf[4] = (byte) ((3+n) % 256); // 訊息長度低位元組			
			SendBuf[5] = 0x48; // "H"									
			SendBuf[6] = 0x3C; // 命令碼 															
			if (bUid){
				SendBuf[7] = 0x22; // 帶UID時的旗標
				try{
					System.arraycopy(Uid, 0, SendBuf, 8, 8);
				}catch(Exception e){
					return Bad_Parameter;
				}
			} else
				SendBuf[7] = 2;
				
			SendBuf[8+n] = 0x03; // ETX	
			SendBuf[9+n] = CalXOR(SendBuf, 9+n);		
			int nSendLen = 10+n;
			int nRet= SendData(SendBuf, 10+n);
			if (nRet != OK){
				if(Debug)LogUtil.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet);
	            return nRet;
	        }
			
			RecordInfo[0] = "TX: ";
			for ( int i = 0; i < nSendLen; ++i )
				RecordInfo[0] += ByteToString(SendBuf[i]);
			RecordInfo[0] += "\r\n";
			
			// 接收K720的回傳訊息			
			nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
			if (nRet != 0){
				if(Debug)LogUtil.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet);
	            return nRet;
	        }		   					
	
			// 判斷收到的命令是否正確
	        if (RecvBuf[6] != SendBuf[5])
	        {
	            if(Debug)LogUtil.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
	            return ERR;
	        }
	        // 依照不同的命令回傳值來判斷
	        // 在此命令中，RecvBuf[8]=0表示收到錯誤的參數
	        if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0)
	        {
	            if(Debug)LogUtil.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+"Bad_Parameter");
	            return Bad_Parameter;
	        }
	        // 收到的命令並不是0x50的話，表示此命令有錯誤，並回傳錯誤訊息=RecvBuf[8]			
	        else if (RecvBuf[5] != 0x50)
	        {
	            if(Debug)LogUtil.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]);
	            return RecvBuf[8];
	        }	
	        return OK;
		}else{
			if(Debug)LogUtil.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+"Bad_Parameter");  
			return Bad_Parameter;
		}
	}	
		
	
	
	// 此函式用來對IC卡進行初始化，並回傳ATR(Answer To Reset)
	// MacAddr：K720之Address
	// szATR：ATR結果
	// RecordInfo：回傳接收、傳送指令
	// 回傳值0表示成功，其他值則為錯誤訊息
	public synchronized int K720_CPUCardPowerOn(byte MacAddr, byte[] szATR, String[] RecordInfo)
	{	
		// The frame is 9 bytes: 'G' '0' and no parameters.
		byte[] SendBuf = new byte[11]; // 傳送到K720訊息buffer
	    byte[] RecvBuf = new byte[40]; // K720回傳訊息buffer
	    int msgDataLen[] = new int[2]; // K720回傳訊息長度之陣列
	
	    SendBuf[0] = STX;
	     	  
	    // 判斷此API呼叫所傳入之MacAddr參數是否有錯誤，若無錯誤時才送出至K720
	    if (MacAddr >= 0 && MacAddr <= 15)
	    {
	    	if (MacAddr >= 0 && MacAddr <= 9){
				SendBuf[1] = 0x30;
				SendBuf[2] = (byte)(0x30 + MacAddr);
			}
	        else{
	        	SendBuf[1] = 0x31;
	        	SendBuf[2] = (byte)(0x30 + (MacAddr - 10));
	        }
	    	
	        SendBuf[3] = 0x00; // 訊息長度高位元組
	        SendBuf[4] = 0x02; // 訊息長度低位元組
	        SendBuf[5] = 0x47; // 命令碼 "G"
	        SendBuf[6] = 0x30;// IC卡類型			
	        SendBuf[7] = 0x03; // ETX, 資料結尾識別碼, 其值為03
	        SendBuf[8] = CalXOR(SendBuf, 8);
	        
	        int nSendLen = 9;
	        int nRet= SendData(SendBuf, 9); // 送出命令至K720
	        if (nRet != OK) 
	        {
	        	if(Debug)LogUtil.i(TAG1,"K720_CPUCardPowerOn("+MacAddr+", szATR, RecordInfo)->SendData return "+nRet);
	            return nRet;
	        }
	            
	        
	        RecordInfo[0] = "TX: ";
			for ( int i = 0; i < nSendLen; ++i )
				RecordInfo[0] += ByteToString(SendBuf[i]);
			RecordInfo[0] += "\r\n";	
			
	        // 接收K720的回傳訊息
	        nRet =  CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);			
	        if (nRet != 0) 
	        {
	        	 if(Debug)LogUtil.i(TAG1,"K720_CPUCardPowerOn("+MacAddr+", szATR, RecordInfo)->CommandEX_Addr return "+nRet);
	            return nRet;
	        }	
	
	        // 判斷收到的命令是否正確
	        if (RecvBuf[6] != SendBuf[5])
	        {
	        	 if(Debug)LogUtil.i(TAG1,"K720_CPUCardPowerOn("+MacAddr+", szATR, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
	            return ERR;
	        }
	           	  
	        // 依照不同的命令回傳值來判斷
            // 在此命令中，RecvBuf(8)=0表示收到錯誤的參數
			if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0 )
	        {
				 if(Debug)LogUtil.i(TAG1,"K720_CPUCardPowerOn("+MacAddr+", szATR, RecordInfo) return "+"Bad_Parameter");
	            return Bad_Parameter;
	        }			               
            // 收到的命令並不是0x50的話，表示此命令有錯誤，並回傳錯誤訊息=RecvBuf[8]
			else if (RecvBuf[5] != 0x50)
	        {
				 if(Debug)LogUtil.i(TAG1,"K720_CPUCardPowerOn("+MacAddr+", szATR, RecordInfo) return "+RecvBuf[8]);
	            return RecvBuf[8];
	        }

			// 設定回傳值
			CopyArray(szATR,0,RecvBuf,8,(msgDataLen[0]-10));
			
			if(Debug)LogUtil.i(TAG1,"K720_CPUCardPowerOn("+MacAddr+", \""+ByteArrayToString(szATR, (msgDataLen[0]-10))+"\", RecordInfo) return OK");
	        // szATR received msgDataLen[0] − 10 bytes from index 8 just above. With a 40-byte
	        // receive buffer that is at most 30 bytes.
	        return OK;
	     }
	     else
	     {
	    	 if(Debug)LogUtil.i(TAG1,"K720_CPUCardPowerOn("+MacAddr+", szATR, RecordInfo) return "+"Bad_Parameter");
	        return Bad_Parameter;
	     }		 
	}	
	
	// MacAddr：K720之Address
	// SCH：傳給K720的選擇參數
	// _datalen、_APDUData：傳給K720的APDU資料長度與內容
	// RCH、_exData、recvlen：K720回覆的狀態、資料與資料長度
	// RecordInfo：回傳接收、傳送指令
	// 回傳值0表示成功，其他值則為錯誤訊息
	public synchronized int K720_CPUAPDU(byte MacAddr, byte SCH, int _datalen, byte[] _APDUData, byte[] RCH, byte[] _exData, int[] recvlen, String[] RecordInfo)
	{		
		// 300-byte buffers: SendBuf bounds the outgoing APDU and RecvBuf bounds the reply.
		byte[] SendBuf = new byte[300]; // 傳送到K720訊息buffer
	    byte[] RecvBuf = new byte[300]; // K720回傳訊息buffer
	    int msgDataLen[] = new int[2]; // K720回傳訊息長度之陣列
	       
	    // Payload length: two command bytes, SCH, two APDU length bytes and the APDU, so 5 +
	    // _datalen. A 5-byte APDU gives 10 and a 17-byte frame.
	    int templen = 5 + _datalen;
	    
	    SendBuf[0] = STX;
	    	          
	    // 判斷此API呼叫所傳入之MacAddr參數是否有錯誤，若無錯誤時才送出至K720
	    if (MacAddr >= 0 && MacAddr <= 15)
	    {
	    	if (MacAddr >= 0 && MacAddr <= 9){
				SendBuf[1] = 0x30;
				SendBuf[2] = (byte)(0x30 + MacAddr);
			}
	        else{
	        	SendBuf[1] = 0x31;
	        	SendBuf[2] = (byte)(0x30 + (MacAddr - 10));
	        }
	        SendBuf[3] = (byte)(templen / 256); // 訊息長度高位元組
	        SendBuf[4] = (byte)(templen % 256); // 訊息長度低位元組
	        SendBuf[5] = 0x47; // 命令碼 "G"
	        SendBuf[6] = 0x33;// IC卡APDU傳輸:3
	        SendBuf[7] = SCH;
	        // The APDU length appears again inside the payload, high byte first.
	        SendBuf[8] = (byte)(_datalen / 256);
	        SendBuf[9] = (byte)(_datalen % 256);
	        // _APDUData must supply _datalen bytes, and _datalen must be at most 288 so that ETX
	        // and XOR still fit in the 300-byte buffer.
	        CopyArray(SendBuf, 10, _APDUData, 0, _datalen);		        
	        SendBuf[10+_datalen] = 0x03; // ETX, 資料結尾識別碼, 其值為03
	        SendBuf[11+_datalen] = CalXOR(SendBuf, 11+_datalen); 
	        
	        int nSendLen = 12+_datalen;
	        int nRet= SendData(SendBuf, 12+_datalen); // 送出命令至K720
	        if (nRet != OK)
			{
				if(Debug)LogUtil.i(TAG1,"K720_CPUAPDU("+MacAddr+", 0, "+_datalen+", \""+ByteArrayToString(_APDUData, _datalen)+"\", RCH, _exData, recvlen"+", RecordInfo)->SendData return "+nRet);
	            return nRet;
	        }
	           
	        RecordInfo[0] = "TX: ";
			for ( int i = 0; i < nSendLen; ++i )
				RecordInfo[0] += ByteToString(SendBuf[i]);
			RecordInfo[0] += "\r\n";	

	        // 接收K720的回傳訊息
	        nRet =  CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
	        if (nRet != 0) 
	        {
	        	if(Debug)LogUtil.i(TAG1,"K720_CPUAPDU("+MacAddr+", 0, "+_datalen+", \""+ByteArrayToString(_APDUData, _datalen)+"\", RCH, _exData, recvlen"+", RecordInfo)->CommandEX_Addr return "+nRet);
	            return nRet;
	        }		
	

	        // 判斷收到的命令是否正確
	        if (RecvBuf[6] != SendBuf[5])
	        {
	        	if(Debug)LogUtil.i(TAG1,"K720_CPUAPDU("+MacAddr+", 0, "+_datalen+", \""+ByteArrayToString(_APDUData, _datalen)+"\", RCH, _exData, recvlen"+", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
	            return ERR;
	        }
	           	  
	        // 依照不同的命令回傳值來判斷
            // 在此命令中，RecvBuf(8)=0表示收到錯誤的參數
			if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0 )
	        {
				if(Debug)LogUtil.i(TAG1,"K720_CPUAPDU("+MacAddr+", 0, "+_datalen+", \""+ByteArrayToString(_APDUData, _datalen)+"\", RCH, _exData, recvlen"+", RecordInfo) return "+"Bad_Parameter");
	            return Bad_Parameter;
	        }			               
            // 收到的命令並不是0x50的話，表示此命令有錯誤，並回傳錯誤訊息=RecvBuf[8]
			else if (RecvBuf[5] != 0x50)
	        {
				 if(Debug)LogUtil.i(TAG1,"K720_CPUAPDU("+MacAddr+", 0, "+_datalen+", \""+ByteArrayToString(_APDUData, _datalen)+"\", RCH, _exData, recvlen"+", RecordInfo) return "+RecvBuf[8]);
	            return RecvBuf[8];
	        }
			
			// 設定回傳值
		    RCH[0] = RecvBuf[8];
		    // RCH gets the byte at index 8, and _exData gets the remaining data from index 9,
		    // msgDataLen[0] − 11 bytes. A reply with length field 6 is 13 bytes long and yields 2.
		    recvlen[0] = msgDataLen[0]-11;
		    CopyArray(_exData,0,RecvBuf,9,recvlen[0]);		    
		    
		    if(Debug)LogUtil.i(TAG1,"K720_CPUAPDU("+MacAddr+", 0, "+_datalen+", \""+ByteArrayToString(_APDUData, _datalen)+"\", "+RCH[0]+", \""+ByteArrayToString(_exData, recvlen[0])+"\", "+recvlen[0]+", RecordInfo) return OK");
	        return OK;	        
	     }
	     else
	     {
	    	 if(Debug)LogUtil.i(TAG1,"K720_CPUAPDU("+MacAddr+", 0, "+_datalen+", \""+ByteArrayToString(_APDUData, _datalen)+"\", RCH, _exData, recvlen"+", RecordInfo) return "+"Bad_Parameter");
	        return Bad_Parameter;
	     }		 
	}
	
	// MacAddr：K720之Address
	// p_Cmd：傳給K720的命令buffer
	// length：傳給K720的命令字元長度
	// RecordInfo：回傳接收、傳送指令	
	// 回傳值0表示成功，其他值則為錯誤訊息	
	public synchronized int K720_SendCmd(byte MacAddr, byte[] p_Cmd, int length, String[] RecordInfo)
	{
		// Holds the 5 header bytes, the command, ETX and XOR, so length may be at most 13.
		byte[] SendBuf = new byte[20]; // 傳送到K720訊息buffer
		
		byte[] RecvBuf = new byte[200]; // K720回傳訊息buffer
		
		SendBuf[0] = STX;
			
		// 判斷此API呼叫所傳入之MacAddr參數是否有錯誤，若無錯誤時才送出至K720
	    if (MacAddr >= 0 && MacAddr <= 15)
	    {	      
	    	if (MacAddr >= 0 && MacAddr <= 9){
				SendBuf[1] = 0x30;
				SendBuf[2] = (byte)(0x30 + MacAddr);
			}
	        else{
	        	SendBuf[1] = 0x31;
	        	SendBuf[2] = (byte)(0x30 + (MacAddr - 10));
	        }	
	        // The length field is the raw command length, because p_Cmd already holds every
	        // payload byte, command code included.
	        SendBuf[3] = (byte)(length / 256); // 訊息長度高位元組
	        SendBuf[4] = (byte)(length % 256); // 訊息長度低位元組

	        for (int i =0;i<length;i++)
	        {
	        	SendBuf[5+i] = p_Cmd[i];
	        }
	        
	        SendBuf[5+length] = 0x03;	 // ETX, 資料結尾識別碼, 其值為03			
	        // XOR over indexes 0 through 5 + length, which is everything up to and including ETX.
	        SendBuf[6+length] = CalXOR(SendBuf, (6+length));
	        int nSendLen = 7+length;
	        int nRet= SendData(SendBuf, (7+length)); // 送出命令至K720
	        if (nRet != OK)
			{
	    		if(Debug)LogUtil.i(TAG1,"K720_SendCmd("+MacAddr+", \""+ByteToString(p_Cmd, length)+"\", "+length+", RecordInfo)->SendData return "+nRet);
	            return nRet;
	        }
	            
	        
	        RecordInfo[0] = "TX: ";
			for ( int i = 0; i < nSendLen; ++i )
				RecordInfo[0] += ByteToString(SendBuf[i]);
			RecordInfo[0] += "\r\n";		
	        
			// 接收K720的回傳訊息
	        nRet = K720_AckEnq(MacAddr, RecordInfo);
	        // Only the ACK and ENQ are exchanged and no reply frame is read, so OK means the
	        // device acknowledged, not that the action finished. The card-moving routines poll
	        // K720_SensorQuery to learn that.
	        if (nRet != 0) 
			{
	    		if(Debug)LogUtil.i(TAG1,"K720_SendCmd("+MacAddr+", \""+ByteToString(p_Cmd, length)+"\", "+length+", RecordInfo)->K720_AckEnq return "+nRet);
	            return nRet;
	        }
	       		
	    	if(Debug)LogUtil.i(TAG1,"K720_SendCmd("+MacAddr+", \""+ByteToString(p_Cmd, length)+"\", "+length+", RecordInfo) return OK");
	        return OK;
	     }
		 else
	     {
			if(Debug)LogUtil.i(TAG1,"K720_SendCmd("+MacAddr+", \""+ByteToString(p_Cmd, length)+"\", "+length+", RecordInfo) return "+"Bad_Parameter");
	        return Bad_Parameter;	        
	    }  	
				    		  	
	}	
	

	
    /**
     * Query command ('R' 'F').
     * Copies three status bytes of the reply into StateInfo.
     * 
     * @param MacAddr
     * @param StateInfo
     * @param RecordInfo
     * @return
     */
    
    public synchronized int K720_Query(byte MacAddr, byte StateInfo[], String[] RecordInfo) {
		// Sends 'R' 'F' and copies three status bytes. Success needs a reply with 0x53 at index 5
		// and 0x46 at index 6.
		int nRet;
		byte[] SendBuf = new byte[20];
		byte[] RecvBuf = new byte[40];
		int msgDataLen[] = new int[2];
		
		SendBuf[0] = STX;		
		if(MacAddr>=0 && MacAddr<=15)
    	{
    		if( MacAddr >= 0x00 && MacAddr <= 0x09 ) 
    		{    		
    			SendBuf[1]= (byte)0x30;
    			SendBuf[2]= (byte)(0x30 + MacAddr);
    		}
    		else
    		{
    			SendBuf[1]= (byte)0x31 ;
    			SendBuf[2]= (byte)(0x30 + MacAddr - 10);// 0x30=0
    		}    
    	}
    	else
    	{
    		if(Debug)
    			LogUtil.i(TAG1, "K720_Query(" + MacAddr +
    	    				", StateInfo, RecordInfo) return Bad_Parameter");
    		return Bad_Parameter;
    	}
		SendBuf[3] = 0x00;
		SendBuf[4] = 0x02;			
		SendBuf[5] = 0x52; //'R'
		SendBuf[6] = 0x46; //'F'						    		
	
		SendBuf[7] = 0x03;
		SendBuf[8] = CalXOR(SendBuf, 8);
		int nSendLen = 9;	
		nRet =  SendData(SendBuf, nSendLen);
		if( nRet != OK )
		{
			if(Debug)
				LogUtil.i(TAG1, "K720_Query(" + MacAddr +
		    				", StateInfo, RecordInfo)->" + "SendData return " + nRet);
			return nRet;
		}				
		
		RecordInfo[0]="TX: ";		
		for(int i=0; i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}		
		RecordInfo[0] += "\r\n";
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen,
				RecordInfo);
		if( nRet != 0 )
		{
			if(Debug)
				LogUtil.i(TAG1, "K720_Query(" + MacAddr +
		    				", StateInfo, RecordInfo)->" + "CommandEX_Addr return " + nRet);
			return nRet;
		}
		
		// The reply is checked against fixed bytes rather than the sent ones: index 6 must be
		// 0x46.
		if(RecvBuf[6] != 0x46)
		{
			if(Debug)
				LogUtil.i(TAG1, "K720_Query(" + MacAddr +
		    				", StateInfo, RecordInfo)->" + "RecvBuf[6] != 0x46 return -1");
			return ERR;	
		}		
		
		if(RecvBuf[5] != 0x53)
		{
			if(Debug)
				LogUtil.i(TAG1, "K720_Query(" + MacAddr +
		    				", StateInfo, RecordInfo)->" + "RecvBuf[5] != 0x53 return -1");
	        // A status other than 0x53 returns the byte at index 7 as the result.
	        return RecvBuf[7];
		}
		// Three bytes are copied from index 7, so StateInfo needs three slots.
		CopyArray(StateInfo,0,RecvBuf,7,3);
		
		if(Debug)
			LogUtil.i(TAG1, "K720_Query(" + MacAddr +
    				", \"" + ByteArrayToString(StateInfo,3) + "\", RecordInfo) return OK");		
		return OK;
	}
    
    /**
     * 
     * sensor query Commands ('A' 'P').
     * Copies four sensor status bytes of the reply into StateInfo.
     * 
     * @param MacAddr
     * @param StateInfo
     * @param RecordInfo
     * @return
     */
    public synchronized int K720_SensorQuery(byte MacAddr, byte StateInfo[], String[] RecordInfo) {
		// Sends 'A' 'P' and copies four sensor bytes from index 7. The card-moving routines and
		// K720_CheckCardPosition test bits in these four bytes.
		int nRet;
		byte[] SendBuf = new byte[20];
		byte[] RecvBuf = new byte[40];
		int msgDataLen[] = new int[2];
				
		SendBuf[0] = STX;		
		if(MacAddr>=0 && MacAddr<=15)
    	{
    		if( MacAddr >= 0x00 && MacAddr <= 0x09 ) 
    		{    		
    			SendBuf[1]= (byte)0x30;
    			SendBuf[2]= (byte)(0x30 + MacAddr);
    		}
    		else
    		{
    			SendBuf[1]= (byte)0x31 ;
    			SendBuf[2]= (byte)(0x30 + MacAddr - 10);// 0x30=0
    		}    
    	}
    	else
    	{
    		if(Debug)
    			LogUtil.i(TAG1, "K720_SensorQuery(" + MacAddr +
    	    				", StateInfo, RecordInfo) return Bad_Parameter");
    		return Bad_Parameter;
    	}
		SendBuf[3] = 0x00;
		SendBuf[4] = 0x02;			
		SendBuf[5] = 0x41; //'A'
		SendBuf[6] = 0x50; //'P'						    		
	
		SendBuf[7] = 0x03;
		SendBuf[8] = CalXOR(SendBuf, 8);
		int nSendLen = 9;
		
		nRet = SendData(SendBuf, nSendLen);
		if(nRet != OK)
		{
			if(Debug)
				LogUtil.i(TAG1, "K720_SensorQuery(" + MacAddr +
		    				", StateInfo, RecordInfo)->" + "SendData return " + nRet);
			return nRet;
		}
		
		RecordInfo[0]="TX: ";		
		for(int i=0; i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}		
		RecordInfo[0] += "\r\n";
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen,
				RecordInfo);
		if( nRet != 0 )
		{
			if(Debug)
				LogUtil.i(TAG1, "K720_SensorQuery(" + MacAddr +
		    				", StateInfo, RecordInfo)->" + "CommandEX_Addr return " + nRet);
			return nRet;
		}				
		
		// The same fixed reply bytes as K720_Query: 0x46 at index 6 and 0x53 at index 5, where a
		// mismatch at 5 returns the byte at index 7.
		if(RecvBuf[6] != 0x46)
		{
			if(Debug)
				LogUtil.i(TAG1, "K720_SensorQuery(" + MacAddr +
		    				", StateInfo, RecordInfo)->" + "RecvBuf[6] != 0x46 return -1");
			return ERR;	
		}		
		
		if(RecvBuf[5] != 0x53)
		{
			if(Debug)
				LogUtil.i(TAG1, "K720_SensorQuery(" + MacAddr +
		    				", StateInfo, RecordInfo)->" + "RecvBuf[5] != 0x53 return -1");
	        return RecvBuf[7];
		}
		
		// StateInfo needs four slots; the callers in this class pass a 10-byte array.
		CopyArray(StateInfo,0,RecvBuf,7,4);
		
		if(Debug)
			LogUtil.i(TAG1, "K720_SensorQuery(" + MacAddr +
    				", \"" + ByteArrayToString(StateInfo,4) + "\", RecordInfo) return OK");		
		return OK;
	}
    
    /***
	 * 
	 *  Check Current Setting ('F' 'R').
	 *  Copies five setting bytes of the reply into StateInfo.
	 * 
	 * @param MacAddr
	 * @param StateInfo    
	 * @param RecordInfo
	 * @return
	 */
public synchronized int K720_CheckSetting(byte MacAddr, byte StateInfo[], String[] RecordInfo) {
	// Sends 'F' 'R' and copies five setting bytes from index 7.
	int nRet;
	byte[] SendBuf = new byte[20];
	byte[] RecvBuf = new byte[40];
	int msgDataLen[] = new int[2];
			
	SendBuf[0] = STX;		
	if(MacAddr>=0 && MacAddr<=15)
	{
		if( MacAddr >= 0x00 && MacAddr <= 0x09 ) 
		{    		
			SendBuf[1]= (byte)0x30;
			SendBuf[2]= (byte)(0x30 + MacAddr);
		}
		else
		{
			SendBuf[1]= (byte)0x31 ;
			SendBuf[2]= (byte)(0x30 + MacAddr - 10);// 0x30=0
		}    
	}
	else
	{
		if(Debug)
			LogUtil.i(TAG1, "K720_SensorQuery(" + MacAddr +
	    				", StateInfo, RecordInfo) return Bad_Parameter");
		return Bad_Parameter;
	}
	SendBuf[3] = 0x00;
	SendBuf[4] = 0x02;			
	SendBuf[5] = 0x46; //'F'
	SendBuf[6] = 0x52; //'R'						    		

	SendBuf[7] = 0x03;
	SendBuf[8] = CalXOR(SendBuf, 8);
	int nSendLen = 9;
	
	nRet = SendData(SendBuf, nSendLen);
	if(nRet != OK)
	{
		if(Debug)
			LogUtil.i(TAG1, "K720_SensorQuery(" + MacAddr +
	    				", StateInfo, RecordInfo)->" + "SendData return " + nRet);
		return nRet;
	}
	
	RecordInfo[0]="TX: ";		
	for(int i=0; i<nSendLen;i++)
	{
		RecordInfo[0] += ByteToString(SendBuf[i]);
	}		
	RecordInfo[0] += "\r\n";
	nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen,
			RecordInfo);
	if( nRet != 0 )
	{
		if(Debug)
			LogUtil.i(TAG1, "K720_SensorQuery(" + MacAddr +
	    				", StateInfo, RecordInfo)->" + "CommandEX_Addr return " + nRet);
		return nRet;
	}				
	
	// Unlike K720_Query, this reply must echo both sent command bytes: 'R' at index 6 and 'F' at
	// index 5. A mismatch at index 5 returns the byte at index 7.
	if(RecvBuf[6] != SendBuf[6])
	{
		if(Debug)
			LogUtil.i(TAG1, "K720_SensorQuery(" + MacAddr +
	    				", StateInfo, RecordInfo)->" + "RecvBuf[6] != 0x46 return -1");
		return ERR;	
	}		
	
	if(RecvBuf[5] != SendBuf[5])
	{
		if(Debug)
			LogUtil.i(TAG1, "K720_SensorQuery(" + MacAddr +
	    				", StateInfo, RecordInfo)->" + "RecvBuf[5] != 0x53 return -1");
        return RecvBuf[7];
	}
	
	// Five bytes are copied from index 7, so StateInfo needs five slots.
	CopyArray(StateInfo,0,RecvBuf,7,5);
	
	if(Debug)
		LogUtil.i(TAG1, "K720_SensorQuery(" + MacAddr +
				", \"" + ByteArrayToString(StateInfo,4) + "\", RecordInfo) return OK");		
	return OK;
}
    
    /**
	 * 
	 * auto test exchange mac
	 * 
	 * Sends 'R' 'S', waits for ACK, answers with ENQ and then
	 * remembers MacAddr as the current machine address.
	 *   
	 * @param MacAddr
	 * @param RecordInfo
	 * @return
	 */
    public synchronized int K720_AutoTestMac(byte MacAddr, String[] RecordInfo) {
		// Sends 'R' 'S' to the given address, waits briefly for the ACK and answers with ENQ. On
		// success that address becomes the one the card-moving routines use.
		int nRet;
		byte[] SendBuf = new byte[20];
		byte[] RecvBuf = new byte[200];
		int i;
				
		SendBuf[0] = STX;		
		if(MacAddr>=0 && MacAddr<=15)
    	{
    		if( MacAddr >= 0x00 && MacAddr <= 0x09 ) 
    		{    		
    			SendBuf[1]= (byte)0x30;
    			SendBuf[2]= (byte)(0x30 + MacAddr);
    		}
    		else
    		{
    			SendBuf[1]= (byte)0x31 ;
    			SendBuf[2]= (byte)(0x30 + MacAddr - 10);// 0x30=0
    		}    
    	}
    	else
    	{
    		if(Debug)
    			LogUtil.i(TAG1, "K720_AutoTestMac(" + MacAddr +
    	    				", RecordInfo) return Bad_Parameter");
    		return Bad_Parameter;
    	}
		SendBuf[3] = 0x00;
		SendBuf[4] = 0x02;			
		SendBuf[5] = 0x52; //'R'
		SendBuf[6] = 0x53; //'S'						    		
	
		SendBuf[7] = 0x03;
		SendBuf[8] = CalXOR(SendBuf, 8);
		int nSendLen = 9;
	
		nRet = SendData(SendBuf, nSendLen);
		if( nRet != OK )
		{
			if(Debug)
				LogUtil.i(TAG1, "K720_AutoTestMac(" + MacAddr +
		    				", RecordInfo)->" + "SendData return " + nRet);
			return nRet;
		}
		
		RecordInfo[0]="TX: ";		
		for(i=0; i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}		
		RecordInfo[0] += "\r\n";
		
		// A short wait, about 60 ms, for only the three acknowledgement bytes; no reply frame is
		// read.
		nRet= ReceiveDatatest(RecvBuf,3);
		
		if(nRet !=OK)
			return nRet;
		
		// RecordInfo[0] is reset here, so the RX line replaces the TX line just built.
		RecordInfo[0]="RX: ";		
		for(i=0; i<3;i++)
		{
			RecordInfo[0] += ByteToString(RecvBuf[i]);
		}		
		RecordInfo[0] += "\r\n";				
		
		if(RecvBuf[0] != ACK)
		{			
			return Bad_CheckAck;
		}
		
		// The frame buffer is reused: ENQ replaces STX while the two address digits at indexes 1
		// and 2 stay in place, so the first three bytes form the ENQ answer.
		SendBuf[0] = ENQ;
		nRet = SendData(SendBuf, 3);
		
		if(nRet !=0)
			return nRet;
		
		RecordInfo[0]="TX: ";		
		for(i=0; i<3;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}		
		RecordInfo[0] += "\r\n";
		
	    if(Debug)
	    	LogUtil.i(TAG1, "K720_AutoTestMac(" + MacAddr +
					", RecordInfo) return OK");
	    // Set only after both the ACK and the ENQ succeed; any earlier return leaves the previous
	    // address.
	    m_MacAddr=MacAddr;
		return OK;
	}
    
    /**
   	 * 
   	 * Get Version ('G' 'V')
   	 * 
   	 * @param MacAddr
   	 * @param Version
   	 * @param RecordInfo
   	 * @return
   	 */
       public synchronized int K720_GetVersion(byte MacAddr, byte Version[], String[] RecordInfo) {
   		// Sends 'G' 'V' and copies the reply's data bytes into Version.
   		int nRet;
   		byte[] SendBuf = new byte[20];
   		// 50 bytes, so replies with up to 43 payload bytes are accepted.
   		byte[] RecvBuf = new byte[50];
   		int msgDataLen[] = new int[2];
   				
   		SendBuf[0] = STX;		
   		if(MacAddr>=0 && MacAddr<=15)
       	{
       		if( MacAddr >= 0x00 && MacAddr <= 0x09 ) 
       		{    		
       			SendBuf[1]= (byte)0x30;
       			SendBuf[2]= (byte)(0x30 + MacAddr);
       		}
       		else
       		{
       			SendBuf[1]= (byte)0x31 ;
       			SendBuf[2]= (byte)(0x30 + MacAddr - 10);// 0x30=0
       		}    
       	}
       	else
       	{
       		if(Debug)
       			LogUtil.i(TAG1, "K720_GetVersion(" + MacAddr +
       	    				", Version, RecordInfo) return Bad_Parameter");
       		return Bad_Parameter;
       	}
   		SendBuf[3] = 0x00;
   		SendBuf[4] = 0x02;			
   		SendBuf[5] = 0x47; //'G'
   		SendBuf[6] = 0x56; //'V'						    		
   	
   		SendBuf[7] = 0x03;
   		SendBuf[8] = CalXOR(SendBuf, 8);
   		int nSendLen = 9;
   		
   		nRet = SendData(SendBuf, nSendLen);
   		if(nRet != OK)
   		{
   			if(Debug)
   				LogUtil.i(TAG1, "K720_GetVersion(" + MacAddr +
   		    				", Version, RecordInfo)->" + "SendData return " + nRet);
   			return nRet;
   		}			
   		
   		RecordInfo[0]="TX: ";		
   		for(int i=0; i<nSendLen;i++)
   		{
   			RecordInfo[0] += ByteToString(SendBuf[i]);
   		}		
   		RecordInfo[0] += "\r\n";
   		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen,
   				RecordInfo);
   		if( nRet != 0 )
   		{
   			if(Debug)
   				LogUtil.i(TAG1, "K720_GetVersion(" + MacAddr +
   		    				", Version, RecordInfo)->" + "CommandEX_Addr return " + nRet);
   			return nRet;
   		}				
   				
   		// No echo or status check happens here, and Version must hold msgDataLen[0] − 10 bytes.
   		CopyArray(Version,0,RecvBuf, 8, msgDataLen[0] - 10);// version text without frame header and trailer
   		
   		if(Debug)
   			LogUtil.i(TAG1, "K720_GetVersion(" + MacAddr +
    				", \"" +  ByteToString(Version,msgDataLen[0] - 10) + "\", RecordInfo) return OK");
   		
   		return OK;
   	}
		
		/**
		 * Dispenses a card from the card box ('F' 'C' '7') and waits
		 * up to TimeOut ms for it to arrive.
		 * 
		 * return OK, HaveCard, CardBoxEmpty, MoveCardTimeOut or an error code
		 */
	    private synchronized int K720_SendCard(long TimeOut) {
			// Works only with m_MacAddr, in fixed steps: a sensor query, an optional reset, the
			// guard checks, the 'F' 'C' '7' command, and then polling until the arrival bit is set
			// or TimeOut ms pass.
			int nRet;		

			byte[] cmd = new byte[3];		
			byte[] Recv = new byte[10];		
		    long    m_startTime;
		    long	m_endTime;
		    String[] RecordInfo = new String[2];
		    
		    m_startTime = System.currentTimeMillis();
		    m_endTime = System.currentTimeMillis();
		    // This single status read decides the guards below; its four bytes land in Recv[0..3].
		    nRet =K720_SensorQuery(m_MacAddr,Recv,RecordInfo);
			if(nRet!=OK)
			{
				return  nRet;
			}
			
			// Bit 0x04 of byte 0, which K720_CheckCardPosition reports as FAULT, triggers an 'R'
			// 'S' command and a fixed 1.5 s pause.
			if((Recv[0] & 0x04) == 0x04)
			{	
				cmd[0] = 'R';
				cmd[1] = 'S';				

				// A nested synchronized call on the same object re-enters its monitor, so this
				// call does not block.
				nRet =K720_SendCmd(m_MacAddr, cmd, 2,RecordInfo);
				if(nRet!=OK)
				{
					return  nRet;
				}
				
				try {
					Thread.sleep(1500);// wait for the reset to finish
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// Either low bit of byte 3 set means a card is already in the channel, so nothing is
			// moved.
			if((Recv[3] & 0x03) !=0x00)
				{
					return HaveCard;//Card Have
				}
			
			 // Bit 0x08 of byte 3, which K720_CheckCardPosition reports as CARDBOXEMPTY, stops the
			 // routine with CardBoxEmpty.
			 if((Recv[3] & 0x08) ==0x08)
			 {
				 return CardBoxEmpty;//CardBox Empty
			 }
			
			cmd[0] = 'F';
			cmd[1] = 'C';
			cmd[2] = 0x37;				

			nRet=K720_SendCmd( m_MacAddr, cmd, 3,RecordInfo);
			if(nRet!=OK)
				return  nRet;	
			 
		    m_startTime = System.currentTimeMillis();
		    m_endTime = System.currentTimeMillis();
			// Polls every 300 ms until bit 0x02 of byte 3 is set or TimeOut ms pass. A failed
			// query is ignored and leaves Recv as last read. With 15000 ms that is about 50 polls.
			while (((m_endTime - m_startTime) < TimeOut))
			{
				m_endTime = System.currentTimeMillis();
				K720_SensorQuery(m_MacAddr, Recv,RecordInfo);
				if((Recv[3] & 0x02) ==0x02)
				{
					break;
				}
				// An interrupt ends the polling: the flag is set again, and the last status read
				// decides the result.
				try {
					Thread.sleep(300);// poll interval
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					break;
				}
			}
			
			// The last status seen decides, so a card that arrives just as the time runs out still
			// gives OK.
			if((Recv[3] & 0x02) ==0x02)
			{
				return OK;
			}
			
			return MoveCardTimeOut;
			
		}
	    
	    
	    /**
		 * Ejects the card and waits up to TimeOut ms.
	     * _PM == 0x30 sends 'F' 'C' '4', any other value sends 'F' 'C' '0'.
	     */
	    private synchronized int K720_Eject(byte _PM, long TimeOut) {
	    	
	    	// Same preparation as K720_SendCard, then 'F' 'C' '4' or 'F' 'C' '0', then polling
	    	// every 200 ms for the end state that _PM selects.
	    	int nRet;
	 		
	 		byte[] cmd = new byte[3];		
			byte[] Recv = new byte[10];		
		    long    m_startTime;
		    long	m_endTime;
		    String[] RecordInfo = new String[2];
		    
		    m_startTime = System.currentTimeMillis();
		    m_endTime = System.currentTimeMillis();
			
		    nRet=K720_SensorQuery(m_MacAddr, Recv,RecordInfo);
			if(nRet!=OK)	
					return  nRet;	
			
			if((Recv[0] & 0x04) == 0x04)
			{	
				cmd[0] = 'R';
				cmd[1] = 'S';				

				nRet=K720_SendCmd(m_MacAddr, cmd, 2,RecordInfo);
				if(nRet!=OK)
					return  nRet;	
				
				try {
					Thread.sleep(1500);// wait for the reset to finish
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Neither low bit of byte 3 set means there is no card to move, so the result is
			// HaveNoCard.
			if((Recv[3] & 0x03) ==0)
				{
					return HaveNoCard;// no card
				}

			cmd[0] = 'F';
			cmd[1] = 'C';
			// _PM selects both the third command byte and the sensor state that ends the wait
			// below.
			if(_PM == 0x30)
			{
				cmd[2] = 0x34;
			}
			else 
			{
				cmd[2] = 0x30;
			}
			
			nRet=K720_SendCmd(m_MacAddr, cmd, 3,RecordInfo);			
			if( nRet != OK )
					return nRet;				
			
			m_startTime = System.currentTimeMillis();
		    m_endTime = System.currentTimeMillis();
			// With _PM 0x30 the wait ends when the low two bits of byte 3 read 01, which
			// K720_CheckCardPosition calls MEDIAENTERING. Otherwise it ends when they read 00, no
			// card. With 4000 ms that is about 20 polls.
			while (((m_endTime - m_startTime) < TimeOut))
			{
				m_endTime = System.currentTimeMillis();
				K720_SensorQuery(m_MacAddr, Recv,RecordInfo);
				if(_PM == 0x30)
				{
					if((Recv[3] & 0x03) == 0x01)
					{
						break;
					}
				}
				else
				{
					if((Recv[3] & 0x03) == 0x00)
					{
						break;
					}
				}
				
				try {
					Thread.sleep(200);// poll interval
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					break;
				}
			}
	 					
			// The same test is applied to the last status read after the loop, and it decides the
			// result.
			if(_PM == 0x30)
			{
				if((Recv[3] & 0x03) ==0x01)
					return OK;
			}
			else
			{
				if((Recv[3] & 0x03) ==0x00)
					return OK;
		}
						    	    	
		return MoveCardTimeOut;
		
	}
	  
	    /**
	     * Moves a card out of the channel with 'C' 'P', then waits up to TimeOut ms for the low
	     * two bits of byte 3 to read 00. It returns HaveNoCard when there is no card and
	     * RetainBoxFull when bit 0x08 of byte 0 is set. The fault bit is handled as in
	     * K720_SendCard.
	     */
	    private synchronized int K720_RetainToRetainBox(long TimeOut) {
	    	
	        int nRet;
			byte[] cmd = new byte[3];		
			byte[] Recv = new byte[10];
			long m_startTime;
			long m_endTime;
			String[] RecordInfo = new String[2];
			
			m_startTime = System.currentTimeMillis();
			m_endTime = System.currentTimeMillis();
			
			nRet=K720_SensorQuery(m_MacAddr, Recv,RecordInfo);
			if(nRet!=OK)
			{
				return  nRet;
			}
			if((Recv[0] & 0x04) == 0x04)
			{	
				cmd[0] = 'R';
				cmd[1] = 'S';				

				nRet=K720_SendCmd( m_MacAddr, cmd, 2,RecordInfo);
				if(nRet!=OK)
				{
					return  nRet;
				}
				try {
					Thread.sleep(1500);// wait for the reset to finish
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if((Recv[3] & 0x03) ==0)
				{
					return HaveNoCard;// no card
				}
			
			// The bit K720_CheckCardPosition reports as RETAINBOXFULL. It is checked after the
			// no-card test.
			if((Recv[0] & 0x08) == 0x08)
			 {
				 return RetainBoxFull;//RetainBox Full
			 }
			
			cmd[0] = 'C';
			cmd[1] = 'P';				

			nRet=K720_SendCmd( m_MacAddr, cmd, 2,RecordInfo);
			
			if(nRet!=OK)
				return  nRet;	
			
			m_startTime = System.currentTimeMillis();
		    m_endTime = System.currentTimeMillis();
			// Polls every 200 ms; with the 4000 ms from K720_MoveCard that is about 20 polls.
			while (((m_endTime - m_startTime) < TimeOut))
			{
				m_endTime = System.currentTimeMillis();
				K720_SensorQuery(m_MacAddr, Recv,RecordInfo);
			    if((Recv[3] & 0x03) == 0x00)
				{
					break;
				}
				try {
					Thread.sleep(200);// poll interval
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					break;
				}
			}
			
			if((Recv[3] & 0x03) == 0x00)
			{	return OK;}
			
			return MoveCardTimeOut;
			
	
		}



	/**
	 * @param flag
	 *            : true 为回收前做进卡动作．
	 *            　　　　　　　　　　　EnterTimeOut为传true时，进卡超时时间，单位ms
	 * @param EnterTimeOut
	 *            : 当flag为true时，进卡超时时间，单位 ms
	 * @param TimeOut
	 *            : 该命令超时时间 ms
	 * @return 错误码 0为成功
	 */
	public synchronized int K720_RetainToCardBox(boolean flag,
			long EnterTimeOut, long TimeOut) {
		// cmd has room for the longest command sent here, which is three bytes.
		byte[] cmd = new byte[3];
		byte[] Recv = new byte[10];
		String[] RecordInfo = new String[2];
		long m_startTime = System.currentTimeMillis();
		long m_endTime = System.currentTimeMillis();

		// This one status read drives the box-full and card-present tests below.
		int nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
		if (nRet != OK) {
			return nRet;
		}
		if ((Recv[0] & 0x04) == 0x04) // 有故障 查询故障
		{
			// 0x52 0x53 are the same 'R' 'S' bytes the other routines send when the fault bit is
			// set.
			cmd[0] = 0x52;
			cmd[1] = 0x53;
			nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
			if (nRet != OK) {
				return nRet;
			}
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if ((Recv[2] & 0x08) == 0x08) // 发卡箱满
		{
			return CardBoxFull;
		}

		if ((Recv[3] & 0x03) == 0x00) // 没进卡
		{
			// With flag false and no card, there is nothing to take back. With flag true, a card
			// is first taken in with 0x46 0x43 0x38 ('F' 'C' '8').
			if (flag == false) {
				return HaveNoCard;
			}

			// 进卡
			cmd[0] = 0x46;
			cmd[1] = 0x43;
			cmd[2] = 0x38;
			nRet = K720_SendCmd(m_MacAddr, cmd, 3, RecordInfo);
			if (nRet != OK) {
				return nRet;
			}
			m_startTime = System.currentTimeMillis();
			m_endTime = System.currentTimeMillis();
			// Polls every 200 ms for bit 0x02 of byte 3 within EnterTimeOut ms. If the bit is
			// still clear afterwards, the result is EnterCardTimeOut and 'D' 'B' is never sent.
			while (m_endTime - m_startTime < EnterTimeOut) {
				m_endTime = System.currentTimeMillis();
				K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
				if ((Recv[3] & 0x02) == 0x02) // 到位
				{
					break;
				}
				// An interrupt ends the polling: the flag is set again, and the last status read
				// decides the result.
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					break;
				}
			}
			if ((Recv[3] & 0x02) != 0x02) // 进卡超时
			{
				return EnterCardTimeOut;
			}
		}
		// 回收
		cmd[0] = 0x44;
		// 0x44 0x42 is 'D' 'B'. It is sent when a card was present from the start or has just been
		// taken in.
		cmd[1] = 0x42;
		nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
		if (nRet != OK) {
			return nRet;
		}

		m_startTime = System.currentTimeMillis();
		m_endTime = System.currentTimeMillis();
		// Polls every 200 ms until the low two bits of byte 3 read 00 or TimeOut ms pass; the last
		// status read then decides.
		while (m_endTime - m_startTime < TimeOut) {
			m_endTime = System.currentTimeMillis();
			K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
			if ((Recv[3] & 0x03) == 0x00) // 没卡
			{
				break;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				break;
			}
		}
		if ((Recv[3] & 0x03) == 0x00) // 到位
		{
			return OK;
		} else {
			return MoveCardTimeOut;
		}
	}

	/**
	 * @param _PM
	 *            ：移卡类型
	 * @return 错误码 ： 0为成功
	 */
	public synchronized int K720_MoveCard(byte _PM) {
		// 0x30 runs K720_SendCard, 0x31 runs K720_Eject with 'F' 'C' '4', 0x32 runs K720_Eject
		// with 'F' 'C' '0', 0x33 runs K720_RetainToRetainBox, and 0x34 runs K720_RetainToCardBox
		// without taking a card in. Any other byte gives Bad_Parameter. Each uses m_MacAddr and
		// the fixed SendCard_Time, EjectCard_Time or RetainCard_Time.
		if (_PM == 0x30) // SendCard_CMD
		{
			return K720_SendCard(SendCard_Time);
		} else if (_PM == 0x31) // Eject_CML
		{
			return K720_Eject((byte) 0x30, EjectCard_Time);
		} else if (_PM == 0x32) // Eject_CMM
		{
			return K720_Eject((byte) 0x31, EjectCard_Time);
		} else if (_PM == 0x33) // Retain_Move_CMD
		{
			return K720_RetainToRetainBox(RetainCard_Time);
		} else if (_PM == 0x34) {
			return K720_RetainToCardBox(false, 0, RetainCard_Time);
		}

		return Bad_Parameter;
	}

	/**
	 * @param DeviceStatus
	 *            : 设备状态
	 * @param TransportStatus
	 *            : 卡通道状态
	 * @param CardBoxStatus
	 *            ：卡箱状态
	 * @param RetainBoxStatus
	 *            ：回收箱状态
	 * @return 错误码 ： 0为成功 　该命令只设计为需要在部份状态需查询
	 */
	public synchronized int K720_CheckCardPosition(byte[] DeviceStatus,
			byte[] TransportStatus, byte[] CardBoxStatus,
			byte[] RetainBoxStatus) {
		// Decodes one K720_SensorQuery into four status bytes, each written to slot 0 of its
		// array.
		byte[] Recv = new byte[10];
		String[] RecordInfo = new String[2];

		// A failed query returns before any output array is touched.
		int nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
		if (nRet != 0) {
			return nRet;
		}
		// 设备
		if ((Recv[0] & 0x04) == 0x04) {
			// The first matching test wins, so byte 0 bits rank above byte 1 bits: a set 0x04 in
			// byte 0 reports FAULT even if byte 1 shows a card being moved. With no bit set the
			// result is IDLE.
			DeviceStatus[0] = FAULT;
		} else if ((Recv[0] & 0x02) == 0x02) {
			DeviceStatus[0] = READY_FAILED;
		} else if ((Recv[1] & 0x08) == 0x08) {
			DeviceStatus[0] = SENDINGCARD;
		} else if ((Recv[1] & 0x04) == 0x04) {
			DeviceStatus[0] = RETAININGCARD;
		} else if ((Recv[1] & 0x02) == 0x02) {
			DeviceStatus[0] = SENDCARD_FAILED;
		} else if ((Recv[1] & 0x01) == 0x01) {
			DeviceStatus[0] = RETAINCARD_FAILED;
		} else {
			DeviceStatus[0] = IDLE;
		}

		// 卡通道
		if ((Recv[2] & 0x04) == 0x04) {
			// The overlap and jam bits of byte 2 come first. Bit 0x02 of byte 3 is then tested
			// before the two-bit mask, so low bits 10 and 11 both give MEDIAPRESENT, 00 gives
			// MEDIANOTPRESENT and 01 gives MEDIAENTERING; every value reaches a branch.
			TransportStatus[0] = OVERLAP;
		} else if ((Recv[2] & 0x02) == 0x02) {
			TransportStatus[0] = JAM;
		} else if ((Recv[3] & 0x02) == 0x02) {
			TransportStatus[0] = MEDIAPRESENT;
		} else if ((Recv[3] & 0x03) == 0x00) {
			TransportStatus[0] = MEDIANOTPRESENT;
		} else if ((Recv[3] & 0x03) == 0x01) {
			TransportStatus[0] = MEDIAENTERING;
		}

		// 卡箱
		if ((Recv[3] & 0x08) == 0x08) {
			// Byte 3 bit 0x08 (empty) ranks first, then byte 2 bit 0x01 (less), then the not-full,
			// full and more cases.
			CardBoxStatus[0] = CARDBOXEMPTY;
		} else if ((Recv[2] & 0x01) == 0x01) {
			CardBoxStatus[0] = CARDBOXLESS;
		} else if (((Recv[0] & 0x01) == 0x01) && ((Recv[2] & 0x08) == 0x00)) {
			CardBoxStatus[0] = CARDBOXNOTFULL;
		} else if ((Recv[2] & 0x08) == 0x08) {
			CardBoxStatus[0] = CARDBOXFULL;
		} else if (((Recv[3] & 0x08) == 0x00) && ((Recv[2] & 0x01) == 0x00)) {
			// This test is reached only after byte 3 bit 0x08 and byte 2 bit 0x01 were both found
			// clear above, so it always holds and CardBoxStatus is always written.
			CardBoxStatus[0] = CARDBOXMORE;
		}

		// 回收箱
		if ((Recv[0] & 0x08) == 0x08) {
			RetainBoxStatus[0] = RETAINBOXFULL;
		} else {
			RetainBoxStatus[0] = RETAINBOXNOTFULL;
		}

		// nRet is 0 here, because a failed query returned earlier.
		return nRet;
	}

	/**
	 * @param Error_Code
	 *            : 错误代码
	 * @param LanguageFlag
	 *            ： 语言标志 0 为中文 1 为英文
	 * @return : 返回相应的错误信息
	 */
	public static String ErrorCode(int Error_Code, int LanguageFlag) {
		// Returns the text for a code: LanguageFlag 0 selects the first table, and any other
		// value, not only 1, selects the second.
		String str = "";
		// LanguageFlag　0 为中文 1 为英文
		if (LanguageFlag == 0) {
			// This table has no default, so an unlisted code returns the initial value of str. The
			// second table returns "Undefine Error Code" instead.
			switch (Error_Code) {
				case -999:
					str = "";
					break;
				case -998:
					str = "";
					break;
				// The negative cases match the constants at the top: -200 is Bad_Parameter, -120
				// to -122 are the check and permission errors, and -101 to -107 are the port
				// errors.
				case -200:
					str = "参数错误";
					break;
				case -122:
					str = "无权限操作串口";
					break;
				case -121:
					str = "STX验证错误";
					break;
				case -120:
					str = "ACK验证错误";
					break;
				case -107:
					str = "串口写入多个字节错误";
					break;
				case -106:
					str = "串口写入单个字节错误";
					break;
				case -105:
					str = "串口关闭错误";
					break;
				case -104:
					str = "串口读取数据长度错误";
					break;
				case -103:
					str = "串口读取数据错误";
					break;
				case -3:
					str = "进卡超时";
					break;
				case -1:
					str = "一般错误";
					break;
				case -101:
					str = "串口打开错误";
					break;
				case -102:
					str = "串口参数设置错误";
					break;
				case 0:
					str = "未定义的命令";
					break;
				case 2:
					str = "命令数据错误";
					break;
				case 1:
					str = "命令参数错误";
					break;
				case 3:
					str = "命令不能执行";
					break;
				case 4:
					str = "命令执行失败";
					break;
				case 5:
					str = "电源错误，过高>13v";
					break;
				case 6:
					str = "电源错误，过低<10v";
					break;
				case 7:
					str = "主电源过低或不存在";
					break;
				case 8:
					str = "传感器异常";
					break;
				case 10:
					str = "卡片堵塞";
					break;
				case 11:
					str = "打开闸门失败";
					break;
				case 12:
					str = "卡片异常，有长卡";
					break;
				case 13:
					str = "卡片异常，有短卡";
					break;
				case 14:
					str = "后进卡超时";
					break;
				case 33:
					str = "CPU卡复位失败";
					break;
				case 34:
					str = "T=0的CPU卡片命令执行失败";
					break;
				case 35:
					str = "T=1的CPU卡片容量请求失败";
					break;
				case 36:
					str = "T=1的CPU卡片命令执行失败";
					break;
				case 48:
					str = "SAM卡片复位失败";
					break;
				case 49:
					str = "T=0的SAM卡命令执行失败";
					break;
				case 50:
					str = "T=1的SAM卡容量请求失败";
					break;
				case 51:
					str = "T=1的SAM卡命令执行失败";
					break;
				case 64:
					str = "射频卡位置无卡,射频卡的操作命令不能执行";
					break;
				case 65:
					str = "寻卡失败";
					break;
				case 66:
					str = "读序列号失败";
					break;
				case 67:
					str = "验证密码错误";
					break;
				case 68:
					str = "选择卡片错误";
					break;
				case 69:
					str = "读数据失败";
					break;
				case 70:
					str = "写数据失败";
					break;
				case 73:
					str = "增值失败";
					break;
				case 74:
					str = "减值失败";
					break;
				case 80:
					str = "IC卡位置无卡片，IC卡命令不能执行";
					break;
				case 81:
					str = "AT24系列卡读数据失败";
					break;
				case 82:
					str = "AT24系列卡写数据失败";
					break;
				case 83:
					str = "AT45DB041卡片复位失败";
					break;
				case 86:
					str = "AT88S1608卡片复位失败";
					break;
				case 87:
					str = "AT88S1608卡片密码校验错误";
					break;
				case 88:
					str = "AT88S1608卡片读数据错误";
					break;
				case 89:
					str = "AT88S1608卡片写数据错误";
					break;
				case 90:
					str = "AT88S1608卡片写熔丝错误";
					break;
				case 91:
					str = "AT88S1608卡片初始化认证错误";
					break;
				case 92:
					str = "AT88S1608卡片校验认证错误";
					break;
				case 93:
					str = "AT88S102卡片复位错误";
					break;
				case 94:
					str = "AT88S102卡片校验密码错误";
					break;
				case 95:
					str = "AT88S102卡片报销";
					break;
				case 96:
					str = "AT88S102擦拭操作失败";
					break;
				case 97:
					str = "AT88S102写操作失败";
					break;
				case 98:
					str = "AT88S102设置密码错误";
					break;
				case 99:
					str = "AT88S1604复位错误";
					break;
				case 100:
					str = "AT88S1604校验密码错误";
					break;
				case 101:
					str = "AT88S1604卡片报销";
					break;
				case 102:
					str = "AT88S1604擦除错误";
					break;
				case 103:
					str = "AT88S1604写错误";
					break;
				case 104:
					str = "AT88S1604读错误";
					break;
				case 105:
					str = "SLE4442复位错误";
					break;
				case 106:
					str = "SLE4442卡片报销";
					break;
				case 107:
					str = "SLE4442卡片密码错误";
					break;
				case 112:
					str = "SLE4428复位失败";
					break;
				case 113:
					str = "SLE4428卡片报销";
					break;
				case 114:
					str = "SLE4428卡片密码校验错误";
					break;
				case 115:
					str = "SLE4428设置密码错误";
					break;
				case 128:
					str = "卡片离开射频位置";
					break;
				case 129:
					str = "卡片不支持CID";
					break;
			}
		} else // LanguageFlag　非 0 为英文
		{
			// The English table has no cases for -999, -998 or -3, so those fall to the default
			// text.
			switch (Error_Code) {
				case -200:
					str = "Bad Parameter";
					break;
				case -122:
					str = "Have No Right Option Serial";
					break;
				case -121:
					str = "STX Check Error";
					break;
				case -120:
					str = "ACK Check Error";
					break;
				case -107:
					str = "Write data Error";
					break;
				case -106:
					str = "Write one byte Error";
					break;
				case -105:
					str = "Close Serial Error";
					break;
				case -104:
					str = "Read Data length Error";
					break;
				case -103:
					str = "Read Data Error";
					break;
				case -102:
					str = "Set Serial Parameter Error";
					break;
				case -101:
					str = "Open Serial Error";
					break;
				case -1:
					str = "Parameter Error";
					break;
				case 2:
					str = "Command Data Error";
					break;
				case 1:
					str = "Command Parameter Error";
					break;
				case 3:
					str = "Command Do not Excute";
					break;
				case 4:
					str = "Command Excute Failed";
					break;
				case 0:
					str = "Undefine Command";
					break;
				case 5:
					str = "Power Error, Vlotage is exceed 13V";
					break;
				case 6:
					str = "Power Error, Vlotage is less than 10V";
					break;
				case 7:
					str = "Main Power is too low or absent";
					break;
				case 8:
					str = "Sensor Error";
					break;
				case 10:
					str = "Card jam";
					break;
				case 11:
					str = "Open the valve failure";
					break;
				case 12:
					str = "Card Error,have long Card";
					break;
				case 13:
					str = "Card Error,have short Card";
					break;
				case 14:
					str = "Back Enter Card TimeOut";
					break;
				case 33:
					str = "CPU Card Reset Failed";
					break;
				case 34:
					str = "T=0 CPU Card Command Excute Failed";
					break;
				case 35:
					str = "T=1 CPU Card request Memory Failed";
					break;
				case 36:
					str = "T=1 CPU Card Command Excute Failed";
					break;
				case 48:
					str = "SAM Card Reset Failed";
					break;
				case 49:
					str = "T=0 SAM Card Command Excute Failed";
					break;
				case 50:
					str = "T=1 SAM Card request Memory Failed";
					break;
				case 51:
					str = "T=1 SAM Card Command Excute Failed";
					break;
				case 64:
					str = "No Card in RF Position,RF Option Command  Do not Excute";
					break;
				case 65:
					str = "Detect Card Failed";
					break;
				case 66:
					str = "Get Card ID Failed";
					break;
				case 67:
					str = "Verify PassWord Failed";
					break;
				case 68:
					str = "Choose Card Error";
					break;
				case 69:
					str = "Read Data Failed";
					break;
				case 70:
					str = "Write Data Failed";
					break;
				case 73:
					str = "Increase Value Failed";
					break;
				case 74:
					str = "Decrease Value Failed";
					break;
				case 80:
					str = "IC Card Position have no Card，IC Card Command Do not Excute";
					break;
				case 81:
					str = "AT24 Type Card Read Data Failed";
					break;
				case 82:
					str = "AT24 Type Card Write Data Failed";
					break;
				case 83:
					str = "AT45DB041 Card Reset Failed";
					break;
				case 86:
					str = "AT88S1608 Card Reset Failed";
					break;
				case 87:
					str = "AT88S1608 Card Verify PassWord Error";
					break;
				case 88:
					str = "AT88S1608 Card Read Data Error";
					break;
				case 89:
					str = "AT88S1608 Card Write Data Error";
					break;
				case 90:
					str = "AT88S1608 Card Write Fuse Error";
					break;
				case 91:
					str = "AT88S1608 Card Initialization Verify Error";
					break;
				case 92:
					str = "AT88S1608 Card Verify Authentication Error";
					break;
				case 93:
					str = "AT88S102 Card Reset Error";
					break;
				case 94:
					str = "AT88S102 Card Verify PassWord Error";
					break;
				case 95:
					str = "AT88S102 Card Damage";
					break;
				case 96:
					str = "AT88S102 Card Erase Option Failed";
					break;
				case 97:
					str = "AT88S102 Card Write Option Failed";
					break;
				case 98:
					str = "AT88S102 Card Set PassWord Error";
					break;
				case 99:
					str = "AT88S1604 Card Reset Error";
					break;
				case 100:
					str = "AT88S1604 Card Verify PassWord Error";
					break;
				case 101:
					str = "AT88S1604 Card Damage";
					break;
				case 102:
					str = "AT88S1604 Card Erase Option Failed";
					break;
				case 103:
					str = "AT88S1604 Card Write Option Failed";
					break;
				case 104:
					str = "AT88S1604 Card Read Option Failed";
					break;
				case 105:
					str = "SLE4442 Card Reset Error";
					break;
				case 106:
					str = "SLE4442 Card Damage";
					break;
				case 107:
					str = "SLE4442 Card PassWord Error";
					break;
				case 112:
					str = "SLE4428 Card Reset Error";
					break;
				case 113:
					str = "SLE4428 Card Damage";
					break;
				case 114:
					str = "SLE4428 Card Verify PassWord Error";
					break;
				case 115:
					str = "SLE4428 Card Set PassWord Error";
					break;
				case 128:
					str = "Card leave RF Position";
					break;
				case 129:
					str = "No Suuport CID";
					break;
				default:
					str = "Undefine Error Code";
					break;
			}
		}

		return str;
	}
}
