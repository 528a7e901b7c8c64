package FendaTor;

public class K720_Serial {
	static int ERR = -1;
	static int OK = 0;
	static byte ENQ = 0x05;
	static int ACK = 0x06;
	static byte STX = 0x02;

	static int Bad_Parameter =-200;	
	static int  Bad_CheckAck = -120;
	
	static int CardBoxEmpty = 160; 
	static int RetainBoxFull = 162;  
	static int HaveCard = 163;
	static int HaveNoCard = 164;
	static int MoveCardTimeOut = 165;
	
	private static String TAG1 = "Call Function";
	/**
	 * Nothing in this class sets Debug, so the LogUtiltemp1 calls stay off unless it is changed
	 * here.
	 */
	private static boolean Debug = false;

	public  static byte m_MacAddr =0;
	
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
		int nRet;
		byte[] SendBuf = new byte[20];
		byte[] RecvBuf = new byte[40];
		int msgDataLen[] = new int[2];
		
		SendBuf[0] = STX;		
		// Addresses 0 to 15 become two ASCII decimal digits: 7 is sent as 0x30 0x37, 12 as 0x31
		// 0x32. Negative bytes and values above 15 return Bad_Parameter before anything is sent.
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
    			LogUtiltemp1.i(TAG1, "K720_Query(" + MacAddr +
    	    				", StateInfo, RecordInfo) return Bad_Parameter");
    		return Bad_Parameter;
    	}
		// Frame layout: STX, the address digits, 0x00 0x02 matching the two command bytes, the
		// command, 0x03, then a CalXOR check byte over bytes 0 to 7. That makes nine bytes.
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
				LogUtiltemp1.i(TAG1, "K720_Query(" + MacAddr +
		    				", StateInfo, RecordInfo)->" + "SendData return " + nRet);
			return nRet;
		}				
		
		// RecordInfo needs at least one element. The TX trace is written before CommandEX_Addr
		// receives the array.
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
				LogUtiltemp1.i(TAG1, "K720_Query(" + MacAddr +
		    				", StateInfo, RecordInfo)->" + "CommandEX_Addr return " + nRet);
			return nRet;
		}
		
		if(RecvBuf[6] != 0x46)
		{
			if(Debug)
				LogUtiltemp1.i(TAG1, "K720_Query(" + MacAddr +
		    				", StateInfo, RecordInfo)->" + "RecvBuf[6] != 0x46 return -1");
			return ERR;	
		}		
		
		if(RecvBuf[5] != 0x53)
		{
			if(Debug)
				LogUtiltemp1.i(TAG1, "K720_Query(" + MacAddr +
		    				", StateInfo, RecordInfo)->" + "RecvBuf[5] != 0x53 return -1");
	        // When byte 5 is not 0x53, reply byte 7 itself becomes the result. Callers can
	        // therefore get device codes from -128 to 127; the status values 160 to 165 lie
	        // outside that range and cannot clash with them.
	        return RecvBuf[7];
		}
		// StateInfo needs room for three bytes and is written only on this success path.
		CopyArray(StateInfo,0,RecvBuf,7,3);
		
		if(Debug)
			LogUtiltemp1.i(TAG1, "K720_Query(" + MacAddr +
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
    			LogUtiltemp1.i(TAG1, "K720_SensorQuery(" + MacAddr +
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
				LogUtiltemp1.i(TAG1, "K720_SensorQuery(" + MacAddr +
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
				LogUtiltemp1.i(TAG1, "K720_SensorQuery(" + MacAddr +
		    				", StateInfo, RecordInfo)->" + "CommandEX_Addr return " + nRet);
			return nRet;
		}				
		
		if(RecvBuf[6] != 0x46)
		{
			if(Debug)
				LogUtiltemp1.i(TAG1, "K720_SensorQuery(" + MacAddr +
		    				", StateInfo, RecordInfo)->" + "RecvBuf[6] != 0x46 return -1");
			return ERR;	
		}		
		
		if(RecvBuf[5] != 0x53)
		{
			if(Debug)
				LogUtiltemp1.i(TAG1, "K720_SensorQuery(" + MacAddr +
		    				", StateInfo, RecordInfo)->" + "RecvBuf[5] != 0x53 return -1");
	        return RecvBuf[7];
		}
		
		// StateInfo needs room for four bytes. Recv[3] in the card-moving methods is reply byte
		// 10.
		CopyArray(StateInfo,0,RecvBuf,7,4);
		
		if(Debug)
			LogUtiltemp1.i(TAG1, "K720_SensorQuery(" + MacAddr +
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
			LogUtiltemp1.i(TAG1, "K720_SensorQuery(" + MacAddr +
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
			LogUtiltemp1.i(TAG1, "K720_SensorQuery(" + MacAddr +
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
			LogUtiltemp1.i(TAG1, "K720_SensorQuery(" + MacAddr +
	    				", StateInfo, RecordInfo)->" + "CommandEX_Addr return " + nRet);
		return nRet;
	}				
	
	// Here the reply is checked against the command bytes sent: 'F' at byte 5 and 'R' at byte 6.
	if(RecvBuf[6] != SendBuf[6])
	{
		if(Debug)
			LogUtiltemp1.i(TAG1, "K720_SensorQuery(" + MacAddr +
	    				", StateInfo, RecordInfo)->" + "RecvBuf[6] != 0x46 return -1");
		return ERR;	
	}		
	
	if(RecvBuf[5] != SendBuf[5])
	{
		if(Debug)
			LogUtiltemp1.i(TAG1, "K720_SensorQuery(" + MacAddr +
	    				", StateInfo, RecordInfo)->" + "RecvBuf[5] != 0x53 return -1");
        return RecvBuf[7];
	}
	
	// StateInfo needs room for five bytes.
	CopyArray(StateInfo,0,RecvBuf,7,5);
	
	if(Debug)
		LogUtiltemp1.i(TAG1, "K720_SensorQuery(" + MacAddr +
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
    			LogUtiltemp1.i(TAG1, "K720_AutoTestMac(" + MacAddr +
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
				LogUtiltemp1.i(TAG1, "K720_AutoTestMac(" + MacAddr +
		    				", RecordInfo)->" + "SendData return " + nRet);
			return nRet;
		}
		
		RecordInfo[0]="TX: ";		
		for(i=0; i<nSendLen;i++)
		{
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}		
		RecordInfo[0] += "\r\n";
		
		nRet= ReceiveDatatest(RecvBuf,3);
		
		if(nRet !=OK)
			return nRet;
		
		// Each assignment to RecordInfo[0] replaces the last one, so on success it holds only the
		// ENQ trace.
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
		
		// Only the first byte is replaced, so the three bytes sent are ENQ plus the two address
		// digits still in SendBuf[1] and SendBuf[2].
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
	    	LogUtiltemp1.i(TAG1, "K720_AutoTestMac(" + MacAddr +
					", RecordInfo) return OK");
	    // m_MacAddr is static and set only here, after the ACK and ENQ exchange succeeds. The
	    // card-moving methods address the device through it, so until this succeeds they use
	    // address 0.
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
   		int nRet;
   		byte[] SendBuf = new byte[20];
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
       			LogUtiltemp1.i(TAG1, "K720_GetVersion(" + MacAddr +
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
   				LogUtiltemp1.i(TAG1, "K720_GetVersion(" + MacAddr +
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
   				LogUtiltemp1.i(TAG1, "K720_GetVersion(" + MacAddr +
   		    				", Version, RecordInfo)->" + "CommandEX_Addr return " + nRet);
   			return nRet;
   		}				
   				
   		// The length comes from msgDataLen[0] after CommandEX_Addr. At 30 it copies RecvBuf[8] to
   		// RecvBuf[27], 20 bytes, so Version must hold that many.
   		CopyArray(Version,0,RecvBuf, 8, msgDataLen[0] - 10);// version text without frame header and trailer
   		
   		if(Debug)
   			LogUtiltemp1.i(TAG1, "K720_GetVersion(" + MacAddr +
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
			int nRet;		

			byte[] cmd = new byte[3];		
			byte[] Recv = new byte[10];		
		    long    m_startTime;
		    long	m_endTime;
		    String[] RecordInfo = new String[2];
		    
		    // The whole sequence, sleeps and polling included, holds this instance's monitor. The
		    // nested synchronized calls re-enter it, so other calls on the instance wait until
		    // this returns.
		    m_startTime = System.currentTimeMillis();
		    m_endTime = System.currentTimeMillis();
		    nRet =K720_SensorQuery(m_MacAddr,Recv,RecordInfo);
			if(nRet!=OK)
			{
				return  nRet;
			}
			
			// Bit 0x04 of Recv[0] triggers an 'R' 'S' command and a 1500 ms pause. The card checks
			// below still read the status from before it.
			if((Recv[0] & 0x04) == 0x04)
			{	
				cmd[0] = 'R';
				cmd[1] = 'S';				

				nRet =K720_SendCmd(m_MacAddr, cmd, 2,RecordInfo);
				if(nRet!=OK)
				{
					return  nRet;
				}
				
				try {
					Thread.sleep((long)(1500));// wait for the reset to finish
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// Either of the two low bits of Recv[3] means a card is already present, so nothing is
			// dispensed.
			if((Recv[3] & 0x03) !=0x00)
				{
					return HaveCard;//Card Have
				}
			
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
			// The condition tests the time read in the previous pass, so polling can overrun
			// TimeOut by one pass. With TimeOut 1000 and 300 ms sleeps, queries run at about 0,
			// 300, 600, 900 and 1200 ms. A TimeOut of zero or less skips the loop and keeps the
			// pre-command status, whose bit 0x02 was clear, so the result is MoveCardTimeOut.
			while (((m_endTime - m_startTime) < TimeOut))
			{
				m_endTime = System.currentTimeMillis();
				// The result is ignored. A failed query returns before copying, so Recv keeps the
				// last good status and polling goes on.
				K720_SensorQuery(m_MacAddr, Recv,RecordInfo);
				if((Recv[3] & 0x02) ==0x02)
				{
					break;
				}
				// An interrupt only ends this sleep early. It is caught and printed, and the
				// sequence continues.
				try {
					Thread.sleep((long)(300));// poll interval
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// Success means bit 0x02 of Recv[3] is set. After a timeout this is the last status
			// read.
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
					Thread.sleep((long)(1500));// wait for the reset to finish
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Both low bits clear means there is no card to eject, so no command is sent.
			if((Recv[3] & 0x03) ==0)
				{
					return HaveNoCard;// no card
				}

			cmd[0] = 'F';
			cmd[1] = 'C';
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
			while (((m_endTime - m_startTime) < TimeOut))
			{
				m_endTime = System.currentTimeMillis();
				K720_SensorQuery(m_MacAddr, Recv,RecordInfo);
				// For _PM 0x30 the wait ends when the low two bits read 0x01; otherwise it ends
				// when both are clear.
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
					Thread.sleep((long)(200));// poll interval
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
	 					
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
	     * Moves a present card to the retain box with 'C' 'P' and waits up to TimeOut ms for the
	     * low two bits of Recv[3] to clear. Returns OK, HaveNoCard, RetainBoxFull, MoveCardTimeOut
	     * or an error code.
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
					Thread.sleep((long)(1500));// wait for the reset to finish
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if((Recv[3] & 0x03) ==0)
				{
					return HaveNoCard;// no card
				}
			
			// The full test reads bit 0x08 of Recv[0], while the card-box empty test in
			// K720_SendCard reads bit 0x08 of Recv[3].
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
			while (((m_endTime - m_startTime) < TimeOut))
			{
				m_endTime = System.currentTimeMillis();
				K720_SensorQuery(m_MacAddr, Recv,RecordInfo);
			    if((Recv[3] & 0x03) == 0x00)
				{
					break;
				}
				try {
					Thread.sleep((long)(200));// poll interval
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if((Recv[3] & 0x03) == 0x00)
			{	return OK;}
			
			return MoveCardTimeOut;
			
	
		}

	}
