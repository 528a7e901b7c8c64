package FendaTor;

/**
 * Each public command builds one framed request: STX, two ASCII address digits, two length bytes,
 * command, parameter, data, ETX and an XOR byte. It sends the frame, then checks the reply.
 * Methods are synchronized, so two commands on the same instance never interleave their send and
 * receive.
 */
public class K720_Serial {

	/* Define OK, ERR, Bad_Parameter */
	static int  ERR = -1;
	static int  OK = 0;
	static int  Bad_Parameter = -200;

	static byte STX = 0x02;
	private static boolean Debug = false;
	private static String TAG1 = "Call Function";
	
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
		// 27 bytes leave room for the 26-byte frame built below.
		byte[] SendBuf = new byte[27];
		byte[] RecvBuf = new byte[40];
		int[] msgDataLen = new int[2];
		
		// Basic params
		int nSendLen, nRet;
		int i;
		
		// Prepare Send Buffer
		SendBuf[0]  = STX;
		
		// Only addresses 0 to 15 are accepted. Negative or larger values return Bad_Parameter
		// before anything is sent, and RecordInfo is left untouched.
		if (MacAddr >= 0 && MacAddr <= 15)		//Mac address range（0~15）
		{
			// The address goes out as two decimal ASCII digits, so 12 is sent as '1', '2'.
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
			if (Debug) LogUtiltemp1.i(TAG1,"K720_S50InitValue(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
	     //Byte count
		SendBuf[3] = 0;
		// The length covers the command byte through the last data byte, not STX, address, length,
		// ETX or checksum. Here that is 1 + 1 + 1 + 4 + 4 + 4 + 4 = 19 (0x13). It must change
		// whenever a field is added or removed.
		SendBuf[4] = (byte)0x13;

		//cmd
		SendBuf[5] = (byte) ';';

		//parameter
		SendBuf[6] = (byte) '5';

		// The absolute block number is four per sector plus the block. Sector 3, block 2 gives 14.
		// Neither address is range-checked, and the cast keeps only the low 8 bits, so sector 64,
		// block 0 wraps to 0.
		SendBuf[7] = (byte) (SectorAddr * 4 + BlockAddr);
		CopyArray(SendBuf, 8, BlockData, 0 , 4);        

		for (i=0; i<4; i++)  {
			// Bytes 12 to 15 carry the bitwise inverse of each value byte (0x78 is sent as 0x87).
			// BlockData must hold at least 4 bytes, or indexing it here throws
			// ArrayIndexOutOfBoundsException.
			SendBuf[12 + i] = (byte) (~BlockData[i]);
		}

		// The value is written a second time at bytes 16 to 19, so the payload is the value, its
		// inverse, then the value again.
		CopyArray(SendBuf, 16, BlockData, 0, 4);

		// Bytes 20 to 23 alternate the block number with its inverse. Block 14 (0x0E) gives 0x0E,
		// 0xF1, 0x0E, 0xF1.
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
			if (Debug) LogUtiltemp1.i(TAG1,"K720_S50InitValue(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo)->SendData return " + nRet);
			return nRet;
		}

		// RecordInfo needs at least one element. Slot 0 is overwritten, not appended to, and only
		// after SendData succeeds, so a failed send leaves the caller's previous text in place.
		RecordInfo[0] = "TX: ";
		for (i=0; i<nSendLen; i++) {
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";
				    
		// A nonzero result from the exchange is passed through unchanged, so callers see the
		// transport's own code rather than ERR.
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);

		if (nRet != 0) {
			if (Debug) LogUtiltemp1.i(TAG1,"K720_S50InitValue(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo)->CommandEX_Addr return " + nRet);
			return nRet;
		}

		// The reply must echo the command byte at index 6. Checking this before the status byte
		// keeps a reply to some other command from being read as this command's result.
		if (RecvBuf[6] != SendBuf[5])	{
			if (Debug) LogUtiltemp1.i(TAG1,"K720_S50InitValue(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
			return ERR;
		}

		// A reply of 'N' with a zero error byte is reported as Bad_Parameter, the same code as a
		// local address rejection.
		if (RecvBuf[5] == 'N' && RecvBuf[8] == 0)	{
			if (Debug) LogUtiltemp1.i(TAG1,"K720_S50InitValue(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		else if (RecvBuf[5] != 'P'){
			if (Debug) LogUtiltemp1.i(TAG1,"K720_S50InitValue(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return " + RecvBuf[8]);
			return RecvBuf[8];
		}
		if (Debug) LogUtiltemp1.i(TAG1,"K720_S50InitValue(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return OK");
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
			  if (Debug) LogUtiltemp1.i(TAG1,"K720_S50Increment(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return Bad_Parameter");
			  return Bad_Parameter;
		  }
		  //Byte count
		  SendBuf[3] = 0;
		  // The length is 7: command, parameter, block number and 4 value bytes.
		  SendBuf[4] = 0x07;
		 
		  //cmd
		  SendBuf[5] = (byte) ';';
		 
		  //parameter	
		  SendBuf[6] = (byte) '6';
		 
		  // This uses the same sector-times-four block numbering as K720_S50InitValue, with the
		  // same 8-bit wrap.
		  SendBuf[7] = (byte) (SectorAddr * 4 + BlockAddr);
		 
		  // Only the 4 value bytes are sent, with no inverted copy as in K720_S50InitValue.
		  // BlockData must hold at least 4 bytes.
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
			  if (Debug) LogUtiltemp1.i(TAG1,"K720_S50Increment(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo)->SendData return " + nRet);
			  return nRet;
		  }
		 
		  RecordInfo[0] = "TX: ";
		  for (i=0; i<nSendLen; i++) {
			  RecordInfo[0] += ByteToString(SendBuf[i]);
		  }
		  RecordInfo[0] += "\r\n";
		 
		  nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);

		  if (nRet != 0) {
			  if (Debug) LogUtiltemp1.i(TAG1,"K720_S50Increment(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo)->CommandEX_Addr return " + nRet);
			  return nRet;
		  }

		  if (RecvBuf[6] != SendBuf[5]) {
			  if (Debug) LogUtiltemp1.i(TAG1,"K720_S50Increment(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
			  return ERR;
		  }

		  if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
			  if (Debug) LogUtiltemp1.i(TAG1,"K720_S50Increment(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return Bad_Parameter");
			  return Bad_Parameter;
		  }
		  else if (RecvBuf[5] != 'P'){
			  if (Debug) LogUtiltemp1.i(TAG1,"K720_S50Increment(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return " + RecvBuf[8]);
			  return RecvBuf[8];
		  }

		  if (Debug) LogUtiltemp1.i(TAG1,"K720_S50Increment(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return OK");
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
			if (Debug) LogUtiltemp1.i(TAG1,"K720_S50Decrement(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		//Byte count
		SendBuf[3] = 0;
		SendBuf[4] = 0x07;
		
		//cmd
		SendBuf[5] = (byte) ';';
		
		//parameter
		SendBuf[6] = (byte) '7';
		
		SendBuf[7] = (byte) (SectorAddr * 4 + BlockAddr);
		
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
			if (Debug) LogUtiltemp1.i(TAG1,"K720_S50Decrement(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo)->SendData return " + nRet);
			return nRet;
		}
		
		RecordInfo[0] = "TX: ";
		for (i=0; i<nSendLen; i++) {
			RecordInfo[0] += ByteToString(SendBuf[i]);
		}
		RecordInfo[0] += "\r\n";
		
		nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
		
		if (nRet != 0) {
			if (Debug) LogUtiltemp1.i(TAG1,"K720_S50Decrement(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo)->CommandEX_Addr return " + nRet);
			return nRet;
		}
		
		if (RecvBuf[6] != SendBuf[5])	{
			if (Debug) LogUtiltemp1.i(TAG1,"K720_S50Decrement(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
			return ERR;
		}
		
		if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
			if (Debug) LogUtiltemp1.i(TAG1,"K720_S50Decrement(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return Bad_Parameter");
			return Bad_Parameter;
		}
		else if (RecvBuf[5] != 'P'){
			if (Debug) LogUtiltemp1.i(TAG1,"K720_S50Decrement(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return " + RecvBuf[8]);
			return RecvBuf[8];
		}
		
		if (Debug) LogUtiltemp1.i(TAG1,"K720_S50Decrement(" + MacAddr + ", " + SectorAddr + ", " + BlockAddr + ", \"" + ByteArrayToString(BlockData, 4) + "\", RecordInfo) return OK");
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
		 // 10 bytes leave room for the 9-byte frame built below.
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
			 if (Debug) LogUtiltemp1.i(TAG1,"K720_S50Halt(" + MacAddr + ", RecordInfo) return Bad_Parameter");
			 return Bad_Parameter;
		 }
	     //Byte count
		 SendBuf[3] = 0;
		 // The length is 2 because Halt carries only the command and parameter bytes.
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
			 if (Debug) LogUtiltemp1.i(TAG1,"K720_S50Halt(" + MacAddr + ", RecordInfo)->SendData return " + nRet);
			 return nRet;
		 }

		 RecordInfo[0] = "TX: ";
		 for (i=0; i<nSendLen; i++) {
			 RecordInfo[0] += ByteToString(SendBuf[i]);
		 }
		 RecordInfo[0] += "\r\n";
				    
		 nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);

		 if (nRet != 0) {
			 if (Debug) LogUtiltemp1.i(TAG1,"K720_S50Halt(" + MacAddr + ", RecordInfo)->CommandEX_Addr return " + nRet);
			 return nRet;
		 }

		 if (RecvBuf[6] != SendBuf[5])	{
			 if (Debug) LogUtiltemp1.i(TAG1,"K720_S50Halt(" + MacAddr + ", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
			 return ERR;
		 }

		 if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
			 if (Debug) LogUtiltemp1.i(TAG1,"K720_S50Halt(" + MacAddr + ", RecordInfo) return Bad_Parameter");
			 return Bad_Parameter;
		 }
		 else if (RecvBuf[5] != 'P'){
			 if (Debug) LogUtiltemp1.i(TAG1,"K720_S50Halt(" + MacAddr + ", RecordInfo) return " + RecvBuf[8]);
			 return RecvBuf[8];
		 }

		 if (Debug) LogUtiltemp1.i(TAG1,"K720_S50Halt(" + MacAddr + ", RecordInfo) return OK");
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
			 if (Debug) LogUtiltemp1.i(TAG1,"K720_S70DetectCard(" + MacAddr + ", RecordInfo) return Bad_Parameter");
			 return Bad_Parameter;
		 }
	     //Byte count
		 SendBuf[3] = 0;
		 // The length is 2, the same as Halt. Only the command and parameter bytes are sent.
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
			 if (Debug) LogUtiltemp1.i(TAG1,"K720_S70DetectCard(" + MacAddr + ", RecordInfo)->SendData return " + nRet);
			 return nRet;
		 }

		 RecordInfo[0] = "TX: ";
		 for (i=0; i<nSendLen; i++) {
			 RecordInfo[0] += ByteToString(SendBuf[i]);
		 }
		 RecordInfo[0] += "\r\n";
				    
		 nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);

		 if (nRet != 0) {
			 if (Debug) LogUtiltemp1.i(TAG1,"K720_S70DetectCard(" + MacAddr + ", RecordInfo)->CommandEX_Addr return " + nRet);
			 return nRet;
		 }

		 if (RecvBuf[6] != SendBuf[5])	{
			 if (Debug) LogUtiltemp1.i(TAG1,"K720_S70DetectCard(" + MacAddr + ", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1");
			 return ERR;
		 }

		 if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
			 if (Debug) LogUtiltemp1.i(TAG1,"K720_S70DetectCard(" + MacAddr + ", RecordInfo) return Bad_Parameter");
			 return Bad_Parameter;
		 }
		 else if (RecvBuf[5] != 'P'){
			 if (Debug) LogUtiltemp1.i(TAG1,"K720_S70DetectCard(" + MacAddr + ", RecordInfo) return " + RecvBuf[8]);
			 return RecvBuf[8];
		 }

		 if (Debug) LogUtiltemp1.i(TAG1,"K720_S70DetectCard(" + MacAddr + ", RecordInfo) return OK");
		 return OK;
	}	
}
