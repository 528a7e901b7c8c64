package FendaTor;

import android.content.Context;

import android_ttceserialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

/**
 * Port, streams and context are static, so every instance shares one open port. The synchronized
 * methods lock only their own instance.
 */
public class K720_Serial {
		
	//Return Code
	static int ERR = -1;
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
	static byte ENQ = 0x05;  
	static int ACK = 0x06;
	static int NAK = 0x15;
	 
	static byte EOT = 0x04;
	static int CAN = 0x18;
	static byte STX = 0x02;
	static int ETX = 0x03;
	static int US = 0x1F;

	static int JINKA_TIMEOUT = -3;		
	
//Parameter Return
	static int Bad_CommOpen = -101;
	static int Bad_CommSet = -102;
	static int Bad_CommTimeouts = -999;
	static int Bad_CommQueue = -998;
	static int Bad_CommClose = -105;
	static int Bad_SendByte = -106;
	static int Bad_SendData_Len = -107; 
	static int Bad_ReceiveData_ReadFile = -103;
	static int Bad_ReceiveData_Len = -104;
	static int Bad_Parameter = -200;
	static int Bad_CheckAck = -120;
	static int Bad_CheckSTX = -121;
	static int Bad_HaveNoRight = -122;


	
	//Device Return
	static int CardBoxEmpty = 0xA0;
	static int CardBoxFull = 0xA1;
	static int RetainBoxFull = 0xA2;
	static int HaveCard = 0xA3;
	static int HaveNoCard = 0xA4;
	static int MoveCardTimeOut = 0xA5;
	static int EnterCardTimeOut = 0xA6;
	
	
	//Wait Card Time
	static int SendCard_Time = 15000;
	static int EjectCard_Time = 4000;
	static int RetainCard_Time = 4000;
	
	//System Status
	static byte IDLE = 0x30;
	static byte FAULT = 0x31;
	static byte READY_FAILED = 0x32;
	static byte SENDINGCARD = 0x33;
	static byte RETAININGCARD = 0x34;
	static byte SENDCARD_FAILED = 0x35;
	static byte RETAINCARD_FAILED = 0x36;
	
	//MCL Status
	static byte  OVERLAP =0x30;
	static byte  JAM = 0x31; 
	static byte  MEDIAPRESENT = 0x32;
	static byte  MEDIANOTPRESENT = 0x33;
	static byte  MEDIAENTERING = 0x34;
	
	
	//CardBox Status 
	static byte  CARDBOXEMPTY = 0x30;
	static byte  CARDBOXLESS = 0x31; 
	static byte  CARDBOXMORE = 0x32;
	static byte  CARDBOXNOTFULL = 0x33;
	static byte  CARDBOXFULL = 0x34;
	
	//RetainBox Status 
	static byte  RETAINBOXNOTFULL = 0x30;
	static byte  RETAINBOXFULL = 0x31; 

	private static String VERSION = "K720_Dll_Andriod_V1.0.0";
	private static SerialPort open_Serial = null;
	private static InputStream mInputStream = null;
	private static OutputStream mOutputStream = null;
	
	private static Context contex = null;
	private static String TAG = "Serial Data";
	private static String TAG1 = "Call Function";
	
	private static boolean Debug = false;
	
	/**
	 * Device address used by callers, valid from 0 to 15.
	 */
	public static byte m_MacAddr = (byte)0x00; //Current device address	
	
	
	//Store the application context
	public static void CopyContext(Context contex1)
	{
		contex = contex1;
	}
	
	//Open Communication port 	
	public static void open(String StrPort, int Baudate)throws SecurityException, IOException,InvalidParameterException  
	{		
		open_Serial = new SerialPort(new File(StrPort), Baudate, 0);
		mOutputStream = open_Serial.getOutputStream();
		mInputStream = open_Serial.getInputStream();
		if(Debug)
		{
			LogUtiltemp1.init(contex,true,5);
		}
	}
	
	private static void CopyArray(byte Data[], int Datalen, byte RecvBuf[], int offset, int RecvLen  )
	{
		int RLength = 0;
		
		// Lengths are treated as unsigned bytes, so a negative value wraps. For example, -56
		// becomes 200.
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
		
		if( mInputStream==null|| mOutputStream==null){
			return Bad_CommOpen;
		}
		
		// Same unsigned-byte wrap as CopyArray. A length of -1 sends 255 bytes, which Send_Data
		// must hold.
		if(SendLength < 0)
			Length = SendLength + 0x100;
		else
			Length = SendLength;

		try {	
			mOutputStream.flush();
			//Discard any stale input before sending
			int available = mInputStream.available();
			if(available>0){
				byte []temp = new byte[2048+available];
				re = mInputStream.read(temp, 0, temp.length);
			}
			
			
			for(i = 0; i < Length; i++)
			{				
				mOutputStream.write(Send_Data[i]);
			}	
			
			if(Debug){
				LogUtiltemp1.i(TAG, "Send Data: " + ByteArrayToString(Send_Data,Length));
			}
			System.out.println("TX:"+ByteArrayToString(Send_Data,Length));
							
		} catch (IOException e) {			
			e.printStackTrace();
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
		int Length,Sum;

		if( mInputStream==null|| mOutputStream==null){
			return Bad_CommOpen;
		}

		int count=0;
		try {
			
			for(;;)
			{
				// Reading starts only once the full count is buffered. Polling is every 10 ms and
				// gives up after about 200 polls, roughly 2 seconds.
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
						
						// At most 5 reads may be used to collect the requested bytes before the
						// receive counts as failed.
						count++;
						if (count>5) 
						{
							return Bad_ReceiveData_ReadFile;
						}
					}
					
					
					// A request for zero bytes ends here with Bad_ReceiveData_ReadFile, since
					// nothing was read.
					if(Sum < 1)
					{
						return Bad_ReceiveData_ReadFile;
					}
					else
					{
						if(Debug)
							LogUtiltemp1.i(TAG, "Recv Data: " + ByteArrayToString(RecvData,Recvlength));			
						System.out.println("TX:"+ByteArrayToString(RecvData,Recvlength));
						break;
					}								
				}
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
		} catch (InterruptedException e) {			
			e.printStackTrace();
		}

		return OK;
	}
	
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
							LogUtiltemp1.i(TAG, "Recv Data: " + ByteArrayToString(RecvData,Recvlength));			
						break;
					}								
				}
				Thread.sleep(10);
				count++;
				// Unlike ReceiveData, this gives up after about 5 polls, roughly 50 ms.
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
		} catch (InterruptedException e) {			
			e.printStackTrace();
		}
		
		return OK;
	}

	//Calculate the XOR
	private static byte CalXOR(byte Data[], int length)
	{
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
			// Each byte becomes one char as is. Negative bytes map to chars from 0xFF80 upward,
			// not to Latin-1.
			ch = (char)by[i];
			str += ch;				
		}

		return str;
	}
	
	
	public static String ByteToString(byte by)
	{
		String str = "";
		String stemp;

		// Two uppercase hex digits per byte: 0x05 gives "05" and -1 gives "FF".
		stemp = Integer.toHexString(by & 0xFF);	
		if(stemp.length()==1)
			stemp = "0"+stemp;

		str += stemp.toUpperCase();
		return str;
	}
	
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
		// Same ACK check and ENQ send as the first half of CommandEX_Addr, without reading a reply
		// frame. RecordInfo[0] must already hold a string.
		byte[] SendBuf = new byte[3];
		byte[] Address = new byte[2];
		byte[] RecvBuf = new byte[10];
		int re = 0;

		if(mInputStream==null|| mOutputStream ==null)
			return Bad_CommOpen;

		// Only addresses 0 to 15 can be written as two decimal digits.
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

		if(RecvBuf[0] == 0x15)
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
	 * Full exchange after a command is sent: read the 3-byte ACK, send ENQ plus address, then read
	 * and check the reply frame. Log text is appended to RecordInfo[0], so the caller must set it
	 * first. On success RecvByte holds the whole frame and Recvlength[0] its size.
	 */
	private static int CommandEX_Addr(byte MacAddr,byte[]RecvByte, int[]Recvlength, String RecordInfo[])
	{
		byte[] Temp = new byte[4];
		byte[] Address = new byte[2];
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

		// A NAK (0x15) as first byte gives -11, and any other non-ACK byte gives Bad_CheckAck.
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



		if(RecvBuf[0] == 0x15)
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
			// Gives the device 30 ms after the ENQ before the reply header is polled for.
			Thread.sleep(30);
		} catch (InterruptedException e) {			
			e.printStackTrace();
		}

		// Only the 5-byte header (STX, two address digits, two length bytes) is read first,
		// because the rest of the frame's size is known only from it.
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


		// The reply must carry the same two ASCII address digits as the request, or ERR is
		// returned.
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
		// The header's two length bytes count only the data, so 2 is added for the trailing ETX
		// and XOR. For length bytes 0x00 0x03, 5 more bytes are read and the whole frame is 10
		// bytes. It must fit both the scratch buffer and the caller's buffer after the 5 header
		// bytes.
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
		CopyArray(RecvByte, 0, RecvBuf, 0, 5);

		re = ReceiveData(RecvBuf, Length);
		if(re !=OK)
		{
			return re;	
		}

		CopyArray(RecvByte, 5, RecvBuf, 0, Length);

		RecordInfo[0] += "RX: ";
		for(int i = 0; i<Length + 5;i++)
		{
			RecordInfo[0] += ByteToString(RecvByte[i]);
		}
		RecordInfo[0] += "\r\n";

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
			// The baud rate is fixed at 9600 here. Open errors are only printed.
			open(StrPort,9600);	
			if(Debug)
				LogUtiltemp1.i(TAG1, "K720_CommOpen("+StrPort+")");
		}
		catch (InvalidParameterException e)
		{
			e.printStackTrace();
		}
		catch (SecurityException e) 
		{
			e.printStackTrace();
		}

		catch (IOException e) 
		{
			e.printStackTrace();
		}

		return re;
	}
	

	
	public synchronized int K720_CommOpenWithBaud(String StrPort,int Baudate)
	{
		
		int re = OK;
		
		try
		{
			open(StrPort,Baudate);
			
			if(Debug)
				LogUtiltemp1.i(TAG1, "K720_CommOpenWithBaud("+StrPort+", "+Baudate+")");			
		}
		catch (InvalidParameterException e)
		{
			System.out.println("Open SecurityException");
			e.printStackTrace();
		}
		catch (SecurityException e) 
		{
			System.out.println("Open IOException");
			e.printStackTrace();
		}

		catch (IOException e) 
		{
			System.out.println("Open InvalidParameterException");
			e.printStackTrace();
		}

		return re;
	}
	
	public synchronized int K720_CommClose()
	{	
		if(open_Serial != null)
		{
			open_Serial.close();
		}
		if(Debug)
			LogUtiltemp1.i(TAG1, "K720_CommClose()");
		
		// The stream fields are not reset here, so the null checks in the send and receive paths
		// do not detect a closed port.
		open_Serial = null;
	    
		return OK; 
	}
	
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
	byte[] SendBuf = new byte[10];
	byte[] RecvBuf = new byte[40];
	int[] msgDataLen = new int[2];
	int nRet;
	int nSendLen=0;


	SendBuf[0] =  STX;   //STX

	if(MacAddr < 0 || MacAddr > 15)
	{
		if(Debug)
			LogUtiltemp1.i(TAG1, "K720_S50DetectCard("+MacAddr+", RecordInfo) return Bad_Parameter");
		return Bad_Parameter;
	}

		// The address goes out as two ASCII digits: 7 becomes '0','7' and 12 becomes '1','2'.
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

		// The length 2 covers the two command bytes that follow, 0x3B and 0x30.
		SendBuf[4] =  2;  //Length
		SendBuf[5] =  0x3B;  //Command
		SendBuf[6] =  0x30;  

	SendBuf[7] =0x03;   //ETX

		// The check byte is the XOR of bytes 0 to 7, STX through ETX inclusive.
		SendBuf[8] =  CalXOR(SendBuf, 8);   //XOR
		nSendLen = 9;


		nRet = SendData(SendBuf, 9);

		if(nRet !=OK)
		{
			if(Debug)
				LogUtiltemp1.i(TAG1, "K720_S50DetectCard("+MacAddr+", RecordInfo)->SendData return "+nRet);
			return nRet;
		}

			//Build return data
			RecordInfo[0] = "TX: ";
			for(int i = 0;i< nSendLen ;i++)
				RecordInfo[0] += ByteToString(SendBuf[i]);
							
			RecordInfo[0] += "\r\n";

			nRet = CommandEX_Addr( MacAddr, RecvBuf, msgDataLen, RecordInfo);	
			if(nRet != 0  )
			{
				if(Debug)
					LogUtiltemp1.i(TAG1, "K720_S50DetectCard("+MacAddr+", RecordInfo)->CommandEX_Addr return "+nRet);
				return nRet;
			}

			// In the reply, byte 5 is the status and byte 6 must echo the command byte sent in
			// SendBuf[5].
			if(RecvBuf[6] != SendBuf[5])
			{
				
				if(Debug)
					LogUtiltemp1.i(TAG1, "K720_S50DetectCard("+MacAddr+", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");				

				return ERR;
			}

	// Status 0x50 means success. 0x4E with byte 8 equal to zero maps to Bad_Parameter. Any other
	// reply returns byte 8 itself as the code.
	if(RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00)
	{
		nRet = Bad_Parameter;
		if(Debug)
			LogUtiltemp1.i(TAG1, "K720_S50DetectCard("+MacAddr+", RecordInfo) return Bad_Parameter");
	}
	else if(RecvBuf[5] == 0x50)
	{
		if(Debug)
			LogUtiltemp1.i(TAG1, "K720_S50DetectCard("+MacAddr+", RecordInfo) return OK");
				nRet = OK;
	}
	else
	{
		if(Debug)
			LogUtiltemp1.i(TAG1, "K720_S50DetectCard("+MacAddr+", RecordInfo) return "+RecvBuf[8]);
				// RecvBuf[8] is a signed byte, so codes above 0x7F come back as negative ints.
				nRet = RecvBuf[8];
			}

			
	return nRet;	

}

}
