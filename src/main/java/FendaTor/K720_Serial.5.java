package FendaTor;

/**
 * Builds framed value-block commands for a device at MacAddr 0-15. Each method returns OK,
 * Bad_Parameter, ERR, a code passed through from SendData or CommandEX_Addr, or a device status
 * byte.
 */
public class K720_Serial {

	static int ERR = -1, OK = 0;
	static byte STX = 0x02;
	static int Bad_Parameter = -200;
	private static String TAG1 = "Call Function";
	private static boolean Debug = false;
	
	/**
	 * synchronized keeps one send/receive exchange per instance at a time, so replies are not read
	 * by the wrong call.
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
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70InitValue("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}else{
			// MacAddr goes out as two ASCII digits. Example: 12 becomes 0x31 0x32 ("12") and 7
			// becomes 0x30 0x37.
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
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70InitValue("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		if(SectorAddr < 0 || SectorAddr > 39){
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70InitValue("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		// Sectors 0-31 hold 4 blocks each, sectors 32-39 hold 16 blocks each
		if(SectorAddr >=0 && SectorAddr <= 31)
		{
			// Sectors 0-31 accept only blocks 0-3, even though 0-15 passed the general check
			// above.
			if(BlockAddr > 3)
			{
				if(Debug)LogUtiltemp1.i(TAG1,"K720_S70InitValue("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
	            return Bad_Parameter;
			}
	        // Example: sector 5, block 2 gives 5*4+2 = 22. The low sectors fill addresses 0-127,
	        // since 31*4+3 = 127.
	        Addr = (byte)(SectorAddr*4+BlockAddr);
		}
		else
		{
	        // Example: sector 39, block 15 gives 128+7*16+15 = 255. Values 128-255 become negative
	        // as a Java byte, but the bit pattern sent is the same.
	        Addr = (byte) (128+(SectorAddr-32)*16+BlockAddr);
		}
	    //END SectorAddr Parameter Error
		SendBuf[3] = 0x00;
		// 0x13 = 19 is the count of bytes from index 5 through index 23, the last data byte before
		// the 0x03 at 24. Change it if the payload size changes.
		SendBuf[4] = 0x13;
		SendBuf[5] = 0x3C;
		SendBuf[6] = 0x35;
		SendBuf[7] = (byte)Addr;
		// Value block layout: value, inverted value, value, then address / inverted address pairs
		CopyArray(SendBuf,8,BlockData,0,4);
		for(int i=0;i<4;i++)
		{
			// Index 12-15 holds the bitwise inverse of each value byte. Example: 0x01 becomes
			// 0xFE.
			SendBuf[12+i] = (byte)~BlockData[i];
		}
		CopyArray(SendBuf,16,BlockData,0,4);
		for(int i=0;i<4;i++)
		{
			// Even slots get Addr and odd slots get ~Addr. Example: Addr 22 (0x16) gives 0x16 0xE9
			// 0x16 0xE9.
			if(i%2 == 0)
			{
				SendBuf[20+i] = (byte)Addr;
			}
			else
			{
				SendBuf[20+i] = (byte)~Addr;
			}
		}
		SendBuf[24] = 0x03;
		// The checksum covers indexes 0-24, so it must be computed after the 0x03 at 24 is
		// written. Only 26 of the 27 buffer bytes are sent.
		SendBuf[25] = CalXOR(SendBuf,25);
		nSendLen = 26;
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK)
		{
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70InitValue("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo)->SendData return "+nRet);
			return nRet;
		}
		// RecordInfo needs at least one element. Its first entry is replaced only after SendData
		// succeeds, so on a send failure it keeps its old content.
		RecordInfo[0] = "TX: ";
		for(int i=0;i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";
		nRet = CommandEX_Addr(MacAddr,RecvBuf,msgDataLen,RecordInfo);
		
		if(nRet != 0)
	   {
		   if(Debug)LogUtiltemp1.i(TAG1,"K720_S70InitValue("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo)->CommandEX_Addr return "+nRet);
		   return nRet;
	   }
		// The reply must echo 0x3C in byte 6, or the exchange counts as failed whatever the status
		// says.
		if(RecvBuf[6] != SendBuf[5]){
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70InitValue("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
			return ERR;
		}
		// A status of 0x4E with detail byte 0 is mapped to Bad_Parameter, the same code the local
		// range checks return.
		if(RecvBuf[5] == (byte)0x4E && RecvBuf[8] == 0x00){
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70InitValue("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		if(RecvBuf[5] == 0x50)
        {
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70InitValue("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return OK");
			return OK;
        }
		else
        {
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70InitValue("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return "+RecvBuf[8]);
			// For any other status, the detail byte is returned as is. Java sign-extends it, so
			// callers may see values from -128 to 127.
			return RecvBuf[8];
        }
	}
	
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
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70Increment("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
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
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70Increment("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		if(SectorAddr < 0 || SectorAddr > 39){
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70Increment("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		// Sectors 0-31 hold 4 blocks each, sectors 32-39 hold 16 blocks each
		if(SectorAddr >=0 && SectorAddr <= 31)
		{
			if(BlockAddr > 3)
			{
				if(Debug)LogUtiltemp1.i(TAG1,"K720_S70Increment("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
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
		// 0x07 = 7 counts indexes 5 through 11: two command bytes, the address and four data
		// bytes.
		SendBuf[4] = 0x07;
		SendBuf[5] = 0x3C;
		SendBuf[6] = 0x36;
		SendBuf[7] = (byte)Addr;
		CopyArray(SendBuf,8,BlockData,0,4);
		SendBuf[12] = 0x03;
		SendBuf[13] = CalXOR(SendBuf,13);
		nSendLen = 14;
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK)
		{
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70Increment("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo)->SendData return "+nRet);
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
		   if(Debug)LogUtiltemp1.i(TAG1,"K720_S70Increment("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo)->CommandEX_Addr return "+nRet);
		   return nRet;
	   }
		if(RecvBuf[6] != SendBuf[5]){
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70Increment("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
			return ERR;
		}
		if(RecvBuf[5] == (byte)0x4E && RecvBuf[8] == 0x00){
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70Increment("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		if(RecvBuf[5] == 0x50)
        {
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70Increment("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return OK");
			return OK;
        }
		else
        {
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70Increment("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return "+RecvBuf[8]);
			return RecvBuf[8];
        }
	}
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
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70Decrement("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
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
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70Decrement("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		if(SectorAddr < 0 || SectorAddr > 39){
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70Decrement("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		// Sectors 0-31 hold 4 blocks each, sectors 32-39 hold 16 blocks each
		if(SectorAddr >=0 && SectorAddr <= 31)
		{
			if(BlockAddr > 3)
			{
				if(Debug)LogUtiltemp1.i(TAG1,"K720_S70Decrement("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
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
		SendBuf[7] = (byte)Addr;
		CopyArray(SendBuf,8,BlockData,0,4);
		SendBuf[12] = 0x03;
		SendBuf[13] = CalXOR(SendBuf,13);
		nSendLen = 14;
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK)
		{
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70Decrement("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo)->SendData return "+nRet);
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
		   if(Debug)LogUtiltemp1.i(TAG1,"K720_S70Decrement("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo)->CommandEX_Addr return "+nRet);
		   return nRet;
	   }
		if(RecvBuf[6] != SendBuf[5]){
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70Decrement("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
			return ERR;
		}
		if(RecvBuf[5] == (byte)0x4E && RecvBuf[8] == 0x00){
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70Decrement("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		if(RecvBuf[5] == 0x50)
        {
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70Decrement("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return OK");
			return OK;
        }
		else
        {
			if(Debug)LogUtiltemp1.i(TAG1,"K720_S70Decrement("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,4)+"\", RecordInfo) return "+RecvBuf[8]);
			return RecvBuf[8];
        }
	}
}
