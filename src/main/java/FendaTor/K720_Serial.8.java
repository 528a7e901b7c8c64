package FendaTor;

/**
 * ISO 15693 command senders: each builds a frame for one tag command, sends it,
 * and checks the reply.
 */
public class K720_Serial {
/**
 * Each public method is synchronized, so one instance runs only one send-and-reply exchange at a
 * time.
 */
static int ERR = -1;
static int OK = 0;
static byte STX = (byte)0x02;
/**
 * This is kept well below -128 so it cannot collide with a device status byte returned as a signed
 * value.
 */
static int Bad_Parameter= -200;
private static String TAG1 = "Call Function";
private static boolean Debug = false;
/**
 * Reads the tag's system information with command 0x48 0x34. On success, 15 reply bytes from index
 * 8 go to Message, which needs room for at least 15.
 */
public synchronized int K720_15693GetMessage(byte MacAddr, boolean bUid, byte Uid[], byte Message[] ,String[] RecordInfo)
{
	byte[] SendBuf= new byte[300];
	byte[] RecvBuf= new byte[300];
	int nRet;
	int nSendLen;
	int[] msgDataLen = new int[2];
	int n;
	
	SendBuf[0] = STX;
    
    // A station address of 0 to 15 goes out as two ASCII digits, tens then units. For example, 12
    // becomes 0x31 0x32 ("12") and 5 becomes 0x30 0x35. Any other value returns Bad_Parameter
    // before anything is sent.
    if (MacAddr < 0x00 || MacAddr > 0x0F)
	{
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter"); }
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

	// Every field after the flag moves by n, so the frame grows by 8 bytes when a UID is sent.
	if (bUid) { n = 8; } else { n = 0; }

	// The length counts the bytes from index 5 up to ETX: the two command bytes, the flag, and the
	// 8 UID bytes if present. Here that is 3 without a UID and 11 with one.
	SendBuf[3]= (byte)((3+n) / 256);
	SendBuf[4]= (byte)((3+n) % 256);
	SendBuf[5]= 0x48;
	SendBuf[6]= 0x34;
	if (bUid)
	{
		SendBuf[7]= 0x22;															//addressed mode, UID follows
		try{System.arraycopy(Uid, 0, SendBuf, 8, 8);}catch(Exception e){}
	}
	else
	{
		SendBuf[7]= 0x02;
	}	
	SendBuf[8+n]= 0x03;
	
	// The check byte follows ETX. CalXOR is given the count of every byte before it, STX and ETX
	// included.
	SendBuf[9+n]= CalXOR(SendBuf, 9+n);

	nSendLen = 10+n;

	nRet= SendData(SendBuf, 10+n);

	if (nRet != OK)
	{
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet); }
		return(nRet);
	}

	// RecordInfo[0] is set only once the frame has been sent. On a bad address or a send failure
	// it keeps its old value.
	RecordInfo[0]= "TX: ";
	for (int i=0; i<nSendLen; i++) {	
		RecordInfo[0]= RecordInfo[0] + ByteToString((byte)SendBuf[i]);
	}
	RecordInfo[0]= RecordInfo[0] + "\r\n";

	nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
	if (nRet != 0)
	{
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet); }
		return nRet;
	}
	// The reply must echo 0x48 at byte 6, or ERR is returned. 0x50 at byte 5 means success. 0x4E
	// with status 0 maps to Bad_Parameter. Any other reply returns the status byte itself.
	if(RecvBuf[6] != SendBuf[5])
	{
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1"); }
		return(ERR);
	}
	else if(RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00)
	{
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter"); }
		return(Bad_Parameter);
	}
	else if(RecvBuf[5] != 0x50)
	{
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]); }
		// The status byte is signed, so values from 0x80 up come back negative. They still never
		// reach -200, which keeps them apart from Bad_Parameter.
		return (RecvBuf[8]);
	}
	else
	{
		try{System.arraycopy(RecvBuf, 8, Message, 0, 15);}catch(Exception e){}
		
		return (OK);
	}
}

/**
 * Command 0x48 0x35. BlockAddr and BlockLen follow the flag or the UID, so the length is 5+n.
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
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter"); }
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

	SendBuf[3]= (byte)((5+n) / 256);
	SendBuf[4]= (byte)((5+n) % 256);
	SendBuf[5]= 0x48;
	SendBuf[6]= 0x35;
	if (bUid)
	{
		SendBuf[7]= 0x22;															//addressed mode, UID follows
		try{System.arraycopy(Uid, 0, SendBuf, 8, 8);}catch(Exception e){}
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
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet); }
		return(nRet);
	}

	RecordInfo[0]= "TX: ";
	for (int i=0; i<nSendLen; i++) {	
		RecordInfo[0]= RecordInfo[0] + ByteToString((byte)SendBuf[i]);
	}
	RecordInfo[0]= RecordInfo[0] + "\r\n";

	nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
	if (nRet != 0)
	{
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet); }
		return nRet;
	}
	if(RecvBuf[6] != SendBuf[5])
	{
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1"); }
		return(ERR);
	}
	else if(RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00)
	{
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter"); }
		return(Bad_Parameter);
	}
	else if(RecvBuf[5] != 0x50)
	{
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]); }
		return (RecvBuf[8]);
	}
	else
	{
		// The reply length is a big-endian pair in bytes 3 and 4, and the lock status bytes start
		// at index 8, so ReLen-4 of them are copied. For example, ReLen 7 copies the three bytes
		// at 8 to 10.
		int ReLen = ((RecvBuf[3] & 0xff) * 256) + (RecvBuf[4] & 0xff);
		try{System.arraycopy(RecvBuf, 8, BlockLockStatus, 0, ReLen-4);}catch(Exception e){}
		
		// This is the byte right after the copied status bytes. With ReLen 7 it is RecvBuf[11].
		ReadBlockLen[0] = RecvBuf[ReLen+4];
		
		return (OK);
	}
}

/**
 * Command 0x48 0x36 with one DSFID byte after the flag or the UID, so the length is 4+n.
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
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter"); }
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
	SendBuf[6]= 0x36;
	if (bUid)
	{
		SendBuf[7]= 0x22;															//addressed mode, UID follows
		try{System.arraycopy(Uid, 0, SendBuf, 8, 8);}catch(Exception e){}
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
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet); }
		return(nRet);
	}

	RecordInfo[0]= "TX: ";
	for (int i=0; i<nSendLen; i++) {	
		RecordInfo[0]= RecordInfo[0] + ByteToString((byte)SendBuf[i]);
	}
	RecordInfo[0]= RecordInfo[0] + "\r\n";

	nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
	if (nRet != 0)
	{
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet); }
		return nRet;
	}
	if(RecvBuf[6] != SendBuf[5])
	{
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1"); }
		return(ERR);
	}
	else if(RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00)
	{
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter"); }
		return(Bad_Parameter);
	}
	else if(RecvBuf[5] != 0x50)
	{
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]); }
		return (RecvBuf[8]);
	}
	else
	{
		return (OK);
	}
}

/**
 * Command 0x48 0x37 with one AFI byte after the flag or the UID, so the length is 4+n.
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
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter"); }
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
		try{System.arraycopy(Uid, 0, SendBuf, 8, 8);}catch(Exception e){}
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
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet); }
		return(nRet);
	}

	RecordInfo[0]= "TX: ";
	for (int i=0; i<nSendLen; i++) {	
		RecordInfo[0]= RecordInfo[0] + ByteToString((byte)SendBuf[i]);
	}
	RecordInfo[0]= RecordInfo[0] + "\r\n";

	nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
	if (nRet != 0)
	{
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet); }
		return nRet;
	}
	if(RecvBuf[6] != SendBuf[5])
	{
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1"); }
		return(ERR);
	}
	else if(RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00)
	{
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter"); }
		return(Bad_Parameter);
	}
	else if(RecvBuf[5] != 0x50)
	{
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]); }
		return (RecvBuf[8]);
	}
	else
	{
		return (OK);
	}
}

/**
 * Command 0x48 0x3A with one block address after the flag or the UID, so the length is 4+n.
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
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter"); }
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
		try{System.arraycopy(Uid, 0, SendBuf, 8, 8);}catch(Exception e){}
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
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet); }
		return(nRet);
	}

	RecordInfo[0]= "TX: ";
	for (int i=0; i<nSendLen; i++) {	
		RecordInfo[0]= RecordInfo[0] + ByteToString((byte)SendBuf[i]);
	}
	RecordInfo[0]= RecordInfo[0] + "\r\n";

	nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
	if (nRet != 0)
	{
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet); }
		return nRet;
	}
	if(RecvBuf[6] != SendBuf[5])
	{
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1"); }
		return(ERR);
	}
	else if(RecvBuf[5] == 0x4E && RecvBuf[8] == 0x00)
	{
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter"); }
		return(Bad_Parameter);
	}
	else if(RecvBuf[5] != 0x50)
	{
		if(Debug==true) { LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]); }
		return (RecvBuf[8]);
	}
	else
	{
		return (OK);
	}
}

}
