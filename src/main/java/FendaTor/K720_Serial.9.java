package FendaTor;

public class K720_Serial {
	
	/**
	 * Return codes: 0 is success, -1 is a command-echo mismatch, -200 is an out-of-range address
	 * or a parameter rejected by the device. Other values are device status bytes or lower-level
	 * send and receive results.
	 */
	static int ERR = -1;
	static int OK = 0;
	
	static byte STX = 0x02;
	static int Bad_Parameter = - 200;
	
	private static String TAG1 = "Call Function";
	
	/**
	 * While this stays false, none of the LogUtiltemp1 calls run, and no log text is built.
	 */
	private static boolean Debug = false;

	/**
	 * Sends an 'H' command 0x3B, with the 8-byte UID when bUid is set, and returns 0 on a 'P'
	 * reply. The method is synchronized so that one call's request and reply are not interleaved
	 * with another call on the same object.
	 */
	public synchronized int K720_15693LockAFI(byte MacAddr, boolean bUid, byte[] Uid, String[] RecordInfo){
		byte[] SendBuf = new byte[300];
		byte[] RecvBuf = new byte[300];
		int msgDataLen[] = new int[2];
		SendBuf[0] = STX;
		
		// 判斷此API呼叫所傳入之MacAddr參數是否有錯誤，若無錯誤時才送出至K720
		if (MacAddr >= 0 && MacAddr <= 15){
			// The address goes out as two ASCII decimal digits, e.g. 12 becomes 0x31 0x32 and 7
			// becomes 0x30 0x37. The range check above keeps the second digit within '0'..'9'.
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
			// The length counts 'H', the command code and the flag (3), plus 8 when a UID follows.
			// With a UID that is 11, and the frame is 18 bytes.
			SendBuf[3] = (byte) ((3+n) / 256); // 訊息長度高位元組
			SendBuf[4] = (byte) ((3+n) % 256); // 訊息長度低位元組			
			SendBuf[5] = 0x48; // "H"									
			SendBuf[6] = 0x3B; // 命令碼 															
			if (bUid){
				SendBuf[7] = 0x22; // 帶UID時的旗標
				try{
					// A null Uid or one shorter than 8 bytes makes arraycopy throw before copying
					// anything. The exception is dropped, so the frame still goes out with zeros
					// from the fresh buffer in the UID slots.
					System.arraycopy(Uid, 0, SendBuf, 8, 8);
				}catch(Exception ignored){
				}
			} else
				SendBuf[7] = 2;
				
			SendBuf[8+n] = 0x03; // ETX	
			// The count passed to CalXOR equals the checksum's own index, so the checksum is the
			// last byte sent.
			SendBuf[9+n] = CalXOR(SendBuf, 9+n);		
			int nSendLen = 10+n;
			int nRet= SendData(SendBuf, 10+n);
			if (nRet != OK){
				if(Debug)LogUtiltemp1.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet);
	            return nRet;
	        }
			
			// RecordInfo needs at least one element. It is overwritten only after a successful
			// send, so a send failure leaves the caller's previous text in place.
			RecordInfo[0] = "TX: ";
			for ( int i = 0; i < nSendLen; ++i )
				RecordInfo[0] += ByteToString(SendBuf[i]);
			RecordInfo[0] += "\r\n";
			
			// 接收K720的回傳訊息			
			nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
			if (nRet != 0){
				if(Debug)LogUtiltemp1.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet);
	            return nRet;
	        }		   					
	
			// 判斷收到的命令是否正確
	        if (RecvBuf[6] != SendBuf[5])
	        {
	            if(Debug)LogUtiltemp1.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
	            return ERR;
	        }
	        // 依照不同的命令回傳值來判斷
	        // 在此命令中，RecvBuf[8]=0表示收到錯誤的參數
	        if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0)
	        {
	            if(Debug)LogUtiltemp1.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+"Bad_Parameter");
	            return Bad_Parameter;
	        }
	        // 收到的命令並不是0x50的話，表示此命令有錯誤，並回傳錯誤訊息=RecvBuf[8]			
	        else if (RecvBuf[5] != 0x50)
	        {
	            if(Debug)LogUtiltemp1.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]);
	            // The reply byte is signed, so error codes of 0x80 and above come back negative.
	            // 0xFF returns -1, the same value as ERR.
	            return (int)RecvBuf[8];
	        }	
	        return OK;
		}else{
			if(Debug)LogUtiltemp1.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+"Bad_Parameter");  
			return Bad_Parameter;
		}
	}	
	
	/**
	 * Same frame and reply handling as K720_15693LockAFI. Only the command code differs (0x3C).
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
				}catch(Exception ignored){
				}
			} else
				SendBuf[7] = 2;
				
			SendBuf[8+n] = 0x03; // ETX	
			SendBuf[9+n] = CalXOR(SendBuf, 9+n);		
			int nSendLen = 10+n;
			int nRet= SendData(SendBuf, 10+n);
			if (nRet != OK){
				if(Debug)LogUtiltemp1.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet);
	            return nRet;
	        }
			
			RecordInfo[0] = "TX: ";
			for ( int i = 0; i < nSendLen; ++i )
				RecordInfo[0] += ByteToString(SendBuf[i]);
			RecordInfo[0] += "\r\n";
			
			// 接收K720的回傳訊息			
			nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
			if (nRet != 0){
				if(Debug)LogUtiltemp1.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet);
	            return nRet;
	        }		   					
	
			// 判斷收到的命令是否正確
	        if (RecvBuf[6] != SendBuf[5])
	        {
	            if(Debug)LogUtiltemp1.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
	            return ERR;
	        }
	        // 依照不同的命令回傳值來判斷
	        // 在此命令中，RecvBuf[8]=0表示收到錯誤的參數
	        if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0)
	        {
	            if(Debug)LogUtiltemp1.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+"Bad_Parameter");
	            return Bad_Parameter;
	        }
	        // 收到的命令並不是0x50的話，表示此命令有錯誤，並回傳錯誤訊息=RecvBuf[8]			
	        else if (RecvBuf[5] != 0x50)
	        {
	            if(Debug)LogUtiltemp1.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]);
	            return (int)RecvBuf[8];
	        }	
	        return OK;
		}else{
			if(Debug)LogUtiltemp1.i(TAG1,"K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+"Bad_Parameter");  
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
		// The 40-byte reply buffer bounds the ATR that CommandEX_Addr can deliver here.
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
	    	
	        // The length is fixed at 2, counting the 'G' command and the card type byte. That
	        // gives a 9-byte frame in an 11-byte buffer.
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
	        	if(Debug)LogUtiltemp1.i(TAG1,"K720_CPUCardPowerOn("+MacAddr+", szATR, RecordInfo)->SendData return "+nRet);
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
	        	 if(Debug)LogUtiltemp1.i(TAG1,"K720_CPUCardPowerOn("+MacAddr+", szATR, RecordInfo)->CommandEX_Addr return "+nRet);
	            return nRet;
	        }	
	
	        // 判斷收到的命令是否正確
	        if (RecvBuf[6] != SendBuf[5])
	        {
	        	 if(Debug)LogUtiltemp1.i(TAG1,"K720_CPUCardPowerOn("+MacAddr+", szATR, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
	            return ERR;
	        }
	           	  
	        // 依照不同的命令回傳值來判斷
            // 在此命令中，RecvBuf(8)=0表示收到錯誤的參數
			if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0 )
	        {
				 if(Debug)LogUtiltemp1.i(TAG1,"K720_CPUCardPowerOn("+MacAddr+", szATR, RecordInfo) return "+"Bad_Parameter");
	            return Bad_Parameter;
	        }			               
            // 收到的命令並不是0x50的話，表示此命令有錯誤，並回傳錯誤訊息=RecvBuf[8]
			else if (RecvBuf[5] != 0x50)
	        {
				 if(Debug)LogUtiltemp1.i(TAG1,"K720_CPUCardPowerOn("+MacAddr+", szATR, RecordInfo) return "+RecvBuf[8]);
	            return (int)RecvBuf[8];
	        }

			// 設定回傳值
			CopyArray(szATR,0,RecvBuf,8,(msgDataLen[0]-10));
			
			if(Debug)LogUtiltemp1.i(TAG1,"K720_CPUCardPowerOn("+MacAddr+", \""+ByteArrayToString(szATR, (msgDataLen[0]-10))+"\", RecordInfo) return OK");
	        return OK;
	     }
	     else
	     {
	    	 if(Debug)LogUtiltemp1.i(TAG1,"K720_CPUCardPowerOn("+MacAddr+", szATR, RecordInfo) return "+"Bad_Parameter");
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
		byte[] SendBuf = new byte[300]; // 傳送到K720訊息buffer
	    byte[] RecvBuf = new byte[300]; // K720回傳訊息buffer
	    int msgDataLen[] = new int[2]; // K720回傳訊息長度之陣列
	       
	    // The length field covers 'G', 0x33, SCH and the two APDU length bytes (5) plus the APDU.
	    // For a 5-byte APDU this gives 10, and the whole frame is 17 bytes.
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
	        SendBuf[8] = (byte)(_datalen / 256);
	        SendBuf[9] = (byte)(_datalen % 256);
	        CopyArray(SendBuf, 10, _APDUData, 0, _datalen);		        
	        // With the 300-byte buffer, _datalen can be at most 288 (checksum at 11+288=299). A
	        // larger value throws ArrayIndexOutOfBoundsException.
	        SendBuf[10+_datalen] = 0x03; // ETX, 資料結尾識別碼, 其值為03
	        SendBuf[11+_datalen] = CalXOR(SendBuf, 11+_datalen); 
	        
	        int nSendLen = 12+_datalen;
	        int nRet= SendData(SendBuf, 12+_datalen); // 送出命令至K720
	        if (nRet != OK)
			{
				if(Debug)LogUtiltemp1.i(TAG1,"K720_CPUAPDU("+MacAddr+", 0, "+_datalen+", \""+ByteArrayToString(_APDUData, _datalen)+"\", RCH, _exData, recvlen"+", RecordInfo)->SendData return "+nRet);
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
	        	if(Debug)LogUtiltemp1.i(TAG1,"K720_CPUAPDU("+MacAddr+", 0, "+_datalen+", \""+ByteArrayToString(_APDUData, _datalen)+"\", RCH, _exData, recvlen"+", RecordInfo)->CommandEX_Addr return "+nRet);
	            return nRet;
	        }		
	

	        // 判斷收到的命令是否正確
	        if (RecvBuf[6] != SendBuf[5])
	        {
	        	if(Debug)LogUtiltemp1.i(TAG1,"K720_CPUAPDU("+MacAddr+", 0, "+_datalen+", \""+ByteArrayToString(_APDUData, _datalen)+"\", RCH, _exData, recvlen"+", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
	            return ERR;
	        }
	           	  
	        // 依照不同的命令回傳值來判斷
            // 在此命令中，RecvBuf(8)=0表示收到錯誤的參數
			if (RecvBuf[5] == 0x4E && RecvBuf[8] == 0 )
	        {
				if(Debug)LogUtiltemp1.i(TAG1,"K720_CPUAPDU("+MacAddr+", 0, "+_datalen+", \""+ByteArrayToString(_APDUData, _datalen)+"\", RCH, _exData, recvlen"+", RecordInfo) return "+"Bad_Parameter");
	            return Bad_Parameter;
	        }			               
            // 收到的命令並不是0x50的話，表示此命令有錯誤，並回傳錯誤訊息=RecvBuf[8]
			else if (RecvBuf[5] != 0x50)
	        {
				 if(Debug)LogUtiltemp1.i(TAG1,"K720_CPUAPDU("+MacAddr+", 0, "+_datalen+", \""+ByteArrayToString(_APDUData, _datalen)+"\", RCH, _exData, recvlen"+", RecordInfo) return "+RecvBuf[8]);
	            return (int)RecvBuf[8];
	        }
			
			// 設定回傳值
		    RCH[0] = RecvBuf[8];
		    // RecvBuf[8] holds the RCH status, so the data starts one byte later and is one byte
		    // shorter than in the ATR case. _exData must hold this many bytes.
		    recvlen[0] = msgDataLen[0]-11;
		    CopyArray(_exData,0,RecvBuf,9,recvlen[0]);		    
		    
		    if(Debug)LogUtiltemp1.i(TAG1,"K720_CPUAPDU("+MacAddr+", 0, "+_datalen+", \""+ByteArrayToString(_APDUData, _datalen)+"\", "+RCH[0]+", \""+ByteArrayToString(_exData, recvlen[0])+"\", "+recvlen[0]+", RecordInfo) return OK");
	        return OK;	        
	     }
	     else
	     {
	    	 if(Debug)LogUtiltemp1.i(TAG1,"K720_CPUAPDU("+MacAddr+", 0, "+_datalen+", \""+ByteArrayToString(_APDUData, _datalen)+"\", RCH, _exData, recvlen"+", RecordInfo) return "+"Bad_Parameter");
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
		// p_Cmd is copied into a 20-byte buffer, so length can be at most 13 (checksum at
		// 6+13=19). The length field counts only the command bytes.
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
	        SendBuf[3] = (byte)(length / 256); // 訊息長度高位元組
	        SendBuf[4] = (byte)(length % 256); // 訊息長度低位元組

	        for (int i =0;i<length;i++)
	        {
	        	SendBuf[5+i] = p_Cmd[i];
	        }
	        
	        SendBuf[5+length] = 0x03;	 // ETX, 資料結尾識別碼, 其值為03			
	        SendBuf[6+length] = CalXOR(SendBuf, (6+length));
	        int nSendLen = 7+length;
	        int nRet= SendData(SendBuf, (7+length)); // 送出命令至K720
	        if (nRet != OK)
			{
	    		if(Debug)LogUtiltemp1.i(TAG1,"K720_SendCmd("+MacAddr+", \""+ByteToString(p_Cmd, length)+"\", "+length+", RecordInfo)->SendData return "+nRet);
	            return nRet;
	        }
	            
	        
	        RecordInfo[0] = "TX: ";
			for ( int i = 0; i < nSendLen; ++i )
				RecordInfo[0] += ByteToString(SendBuf[i]);
			RecordInfo[0] += "\r\n";		
	        
			// 接收K720的回傳訊息
	        nRet = K720_AckEnq(MacAddr, RecordInfo);
	        if (nRet != 0) 
			{
	    		if(Debug)LogUtiltemp1.i(TAG1,"K720_SendCmd("+MacAddr+", \""+ByteToString(p_Cmd, length)+"\", "+length+", RecordInfo)->K720_AckEnq return "+nRet);
	            return nRet;
	        }
	       		
	    	if(Debug)LogUtiltemp1.i(TAG1,"K720_SendCmd("+MacAddr+", \""+ByteToString(p_Cmd, length)+"\", "+length+", RecordInfo) return OK");
	        return OK;
	     }
		 else
	     {
			if(Debug)LogUtiltemp1.i(TAG1,"K720_SendCmd("+MacAddr+", \""+ByteToString(p_Cmd, length)+"\", "+length+", RecordInfo) return "+"Bad_Parameter");
	        return Bad_Parameter;	        
	    }  	
				    		  	
	}	
	
}
