package FendaTor;

/**
 * Builds STX-framed commands for an addressed reader and interprets the 'P'/'N' replies. Each
 * method returns OK, ERR, Bad_Parameter, a nonzero code passed through from SendData or
 * CommandEX_Addr, or the device's code byte.
 */
public class K720_Serial {
    static int ERR = -1;
    static int OK = 0;
    static byte STX = 2;
	static int Bad_Parameter = -200;
	
	private static String TAG1="Call Function";
	
	private static boolean Debug=false;

	    /**
	     * Synchronized so that one send-and-reply exchange on this object finishes before another
	     * starts.
	     */
	    public synchronized int K720_S70Halt(byte MacAddr,String[] RecordInfo)
	    {
	    	byte[] SendBuf=new byte[10];
	    	byte[] RecvBuf=new byte[40];
	    	int[]msgDataLen=new int[2];
	    	int nSendLen,nRet,i;
	    	SendBuf[0]=STX;
	    	// MacAddr is a signed byte, so this check rejects both negative values and values from
	    	// 16 to 127.
	    	if(MacAddr<0||MacAddr>15)
	    	{
	    		if(Debug)
	    			LogUtiltemp1.i(TAG1,"K720_S70Halt("+MacAddr+", RecordInfo) return Bad_Parameter");
	    		return Bad_Parameter;
	    	}	
			// Encodes the address as two ASCII decimal digits. For example, 7 becomes "07" (0x30
			// 0x37) and 12 becomes "12" (0x31 0x32).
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
	    	// Two length bytes: high 0, low 2, matching the two command characters that follow.
	    	SendBuf[3]=0;
	    	SendBuf[4]=2;
	    	SendBuf[5]='<';
	    	SendBuf[6]='8';
	    	SendBuf[7]=3;
	    	// The check byte is computed over the 8 bytes before it, so it has to be set after
	    	// every other byte in the frame.
	    	SendBuf[8]=CalXOR(SendBuf,8);
	    	nSendLen=9;
	        nRet=SendData(SendBuf,nSendLen);
	        if(nRet!=OK)
	        {
	        	if(Debug)
	        		LogUtiltemp1.i(TAG1,"K720_S70Halt("+MacAddr+", RecordInfo)->SendData return "+nRet);
	        	return nRet;
	        }
			// RecordInfo[0] is overwritten with a hex trace of the frame only after SendData
			// succeeds. When the send fails, the caller's previous text is left as it was.
			// RecordInfo needs at least one element.
			RecordInfo[0]="TX: ";
			for(i=0;i<nSendLen;i++) {
				RecordInfo[0] += ByteToString(SendBuf[i]);
			}
			RecordInfo[0]+="\r\n";
	 		// msgDataLen is filled by this call, and the 'P' branches use msgDataLen[0] to size
	 		// their copies.
	 		nRet=CommandEX_Addr(MacAddr,RecvBuf,msgDataLen,RecordInfo);
	 		if(nRet!=0)
	 		{
	 		 	if(Debug)
	 		 		LogUtiltemp1.i(TAG1,"K720_S70Halt("+MacAddr+", RecordInfo)->CommandEX_Addr return "+nRet);
	 		 	return nRet;
	 		}
			// The reply carries the command letter at index 6. A mismatch means the reply belongs
			// to some other command, so it is rejected as ERR. Only the first command character is
			// compared.
			if(RecvBuf[6]!=SendBuf[5])
			{
				if(Debug)
				    LogUtiltemp1.i(TAG1,"K720_S70Halt("+MacAddr+", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
				return ERR;
			}
			else
			{
				// A 'N' reply whose code byte is 0 maps to Bad_Parameter. Any other reply that is
				// not 'P' returns its code byte at RecvBuf[8] unchanged, as a signed value.
				if(RecvBuf[5]=='N'&&RecvBuf[8]== 0)
				{
					if(Debug)
					    LogUtiltemp1.i(TAG1,"K720_S70Halt("+MacAddr+", RecordInfo) return Bad_Parameter");
					return Bad_Parameter;
				}
				else if(RecvBuf[5]== 'P')
				{
					if(Debug)
					    LogUtiltemp1.i(TAG1,"K720_S70Halt("+MacAddr+", RecordInfo) return OK");
					return OK;
				}
				else
				{
					if(Debug)
					    LogUtiltemp1.i(TAG1,"K720_S70Halt("+MacAddr+", RecordInfo) return "+RecvBuf[8]);
					return RecvBuf[8];	
				}
			}
	    }
	    
	    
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
	    			LogUtiltemp1.i(TAG1,"K720_ULDetectCard("+MacAddr+", RecordInfo) return Bad_Parameter");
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
	        		LogUtiltemp1.i(TAG1,"K720_ULDetectCard("+MacAddr+", RecordInfo)->SendData return "+nRet);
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
	 		 		LogUtiltemp1.i(TAG1,"K720_ULDetectCard("+MacAddr+", RecordInfo)->CommandEX_Addr return "+nRet);
				return nRet;
			}
			if(RecvBuf[6]!=SendBuf[5])
			{
				if(Debug)
				    LogUtiltemp1.i(TAG1,"K720_ULDetectCard("+MacAddr+", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
				return ERR;
			}
			else
			{
				if(RecvBuf[5]=='N'&&RecvBuf[8]== 0)
				{
					if(Debug)
					    LogUtiltemp1.i(TAG1,"K720_ULDetectCard("+MacAddr+", RecordInfo) return Bad_Parameter");
					return Bad_Parameter;
				}
				else if(RecvBuf[5]== 'P')
				{
					if(Debug)
					    LogUtiltemp1.i(TAG1,"K720_ULDetectCard("+MacAddr+", RecordInfo) return OK");
					return OK;
				}
				else
				{
					if(Debug)
					    LogUtiltemp1.i(TAG1,"K720_ULDetectCard("+MacAddr+", RecordInfo) return "+RecvBuf[8]);
					return RecvBuf[8];	
				}
			}
	    }
		
		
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
					LogUtiltemp1.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter");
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
					LogUtiltemp1.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet);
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
	 		 		LogUtiltemp1.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet);
				return nRet;
			}
			if(RecvBuf[6]!=SendBuf[5])
			{
				if(Debug)
				    LogUtiltemp1.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
				return ERR;
			}
			else
			{
				if(RecvBuf[5]=='N'&&RecvBuf[8]== 0)
				{
					if(Debug)
					    LogUtiltemp1.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter");
					return Bad_Parameter;
				}
				else if(RecvBuf[5]== 'P')
				{
					// Copies msgDataLen[0] minus 10 bytes from offset 8 of the reply. For example,
					// a length of 14 copies 4 bytes. CardID must be at least that long, because
					// the debug line reads 4 bytes of it.
					CopyArray(CardID,0,RecvBuf,8,msgDataLen[0]-10);
					if(Debug)
					    LogUtiltemp1.i(TAG1,"K720_ULGetCardID("+MacAddr+", \""+ByteArrayToString(CardID,4)+"\", RecordInfo) return OK");
					return OK;
				}
				else
				{
					if(Debug)
					    LogUtiltemp1.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]);
					return RecvBuf[8];	
				}
			}
		}
	    
	    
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
					LogUtiltemp1.i(TAG1,"K720_ULReadBlock("+MacAddr+", "+SectorAddr+", BlockData, RecordInfo) return Bad_Parameter");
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
			// Sectors outside 0 to 15 are refused before anything is sent. This branch returns
			// without a debug log.
			if(SectorAddr<0||SectorAddr>15)
			{
				return  Bad_Parameter;
			}
			SendBuf[3]=0;
			// The low length byte is 3 here because the sector byte follows the two command
			// characters.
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
					LogUtiltemp1.i(TAG1,"K720_ULReadBlock("+MacAddr+", "+SectorAddr+", BlockData, RecordInfo)->SendData return "+nRet);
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
	 		 		LogUtiltemp1.i(TAG1,"K720_ULReadBlock("+MacAddr+", "+SectorAddr+", BlockData, RecordInfo)->CommandEX_Addr return "+nRet);
				return nRet;
			}
			if(RecvBuf[6]!=SendBuf[5])
			{
				if(Debug)
				    LogUtiltemp1.i(TAG1,"K720_ULReadBlock("+MacAddr+", "+SectorAddr+", BlockData, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
				return ERR;
			}
			else
			{
				if(RecvBuf[5]=='N'&&RecvBuf[8]== 0)
				{
					if(Debug)
					    LogUtiltemp1.i(TAG1,"K720_ULReadBlock("+MacAddr+", "+SectorAddr+", BlockData, RecordInfo) return Bad_Parameter");
					return Bad_Parameter;
				}
				else if(RecvBuf[5]== 'P')
				{
					// Copies msgDataLen[0] minus 10 reply bytes into BlockData. The debug line
					// below reads 16 bytes, so the caller should supply at least that many.
					CopyArray(BlockData,0,RecvBuf,8,msgDataLen[0]-10);
					if(Debug)
					    LogUtiltemp1.i(TAG1,"K720_ULReadBlock("+MacAddr+", "+SectorAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return OK");
					return OK;
				}
				else
				{
					if(Debug)
					    LogUtiltemp1.i(TAG1,"K720_ULReadBlock("+MacAddr+", "+SectorAddr+", BlockData, RecordInfo) return "+RecvBuf[8]);
					return RecvBuf[8];	
				}
			}	
	    }
	    
	    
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
					LogUtiltemp1.i(TAG1,"K720_ULWriteBlock("+MacAddr+", "+SectorAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return Bad_Parameter");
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
	    	SendBuf[4]=3;
	    	SendBuf[5]='=';
	    	SendBuf[6]='3';
	    	SendBuf[7]=SectorAddr;
	    	// BlockData must hold at least 16 bytes. They fill SendBuf[8] to [23], which puts ETX
	    	// at 24 and the check byte at 25, for 26 bytes in total.
	    	CopyArray(SendBuf,8,BlockData,0,16);
			SendBuf[24]=3;
			SendBuf[25]=CalXOR(SendBuf,25);
			nSendLen=26;
			nRet=SendData(SendBuf,nSendLen);
			if(nRet!=OK)
			{
				if(Debug)
					LogUtiltemp1.i(TAG1,"K720_ULWriteBlock("+MacAddr+", "+SectorAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo)->SendData return "+nRet);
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
	 		 		LogUtiltemp1.i(TAG1,"K720_ULWriteBlock("+MacAddr+", "+SectorAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo)->CommandEX_Addr return "+nRet);
				return nRet;
			}
			if(RecvBuf[6]!=SendBuf[5])
			{
				if(Debug)
				    LogUtiltemp1.i(TAG1,"K720_ULWriteBlock("+MacAddr+", "+SectorAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
				return ERR;
			}
			else
			{
				if(RecvBuf[5]=='N'&&RecvBuf[8]== 0)
				{
					if(Debug)
					    LogUtiltemp1.i(TAG1,"K720_ULWriteBlock("+MacAddr+", "+SectorAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return Bad_Parameter");
					return Bad_Parameter;
				}
				else if(RecvBuf[5]== 'P')
				{
					if(Debug)
					    LogUtiltemp1.i(TAG1,"K720_ULWriteBlock("+MacAddr+", "+SectorAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return OK");
					return OK;
				}
				else
				{
					if(Debug)
					    LogUtiltemp1.i(TAG1,"K720_ULWriteBlock("+MacAddr+", "+SectorAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return "+RecvBuf[8]);
					return RecvBuf[8];	
				}
			}	
	    }
}
