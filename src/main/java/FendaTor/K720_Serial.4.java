package FendaTor;

// Card commands: get the card ID, load a sector key, and read or write a block.
public class K720_Serial
{
	/**
	 * Return codes are OK 0, ERR -1 and Bad_Parameter -200. Any other result is passed through
	 * from SendData, CommandEX_Addr or the reader's error byte, so any nonzero value means
	 * failure.
	 */
	static int ERR = -1; 					//讀取card錯誤
	static int OK = 0;						//讀取card成功
	static byte STX = (byte)2;				//串列傳送起始符號	
	static int Bad_Parameter = -200;		//參數錯誤

	
	// for debug
	private static String TAG1 = "Call Function";
	/**
	 * When true, each command logs its arguments and its result through LogUtiltemp1.
	 */
	private static boolean Debug = false;
	
	//-----------------------------------GetCardID------------------------------------
	/*
	 * 讀取PICC電子商標
	 * 參數 maccaddr:設備號碼(0~15) cardID:接收電子商標 RecordInfo:回傳傳送及接收指令 
	 * 回傳 OK:執行成功 Bad_Parameter:參數錯誤 ERR:回應指令不符
	 * 其他:傳送/接收失敗或讀取儀回傳的錯誤碼
		*/ 	
	public synchronized int K720_S70GetCardID(byte MacAddr,byte[] CardID,String[] RecordInfo)
	{
		// The method is synchronized so one send and its reply finish before another command on
		// this instance starts. The reply must fit in 40 bytes.
		byte[] SendBuf = new byte[10], RecvBuf = new byte[40];
		int nRet, nSendLen;
		int[] msgDataLen = new int[2];
	
		SendBuf[0] = STX;
		// The address must fit the two-digit field, and it is checked before any frame byte is
		// built.
		if(MacAddr < 0 || MacAddr > 15){
			if(Debug) LogUtiltemp1.i(TAG1, "K720_S70GetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter" );
			return Bad_Parameter;
		}
		// AA:儀器設定號碼 
		if(MacAddr >= 0 && MacAddr <= 9){
			// The address goes out as two ASCII digits (48 is '0'): 7 becomes '0','7' and 12
			// becomes '1','2'.
			SendBuf[1] = (byte)(48+0);
			SendBuf[2] = (byte)(48+MacAddr);
		}else{
			SendBuf[1] = (byte)(48+1);
			SendBuf[2] = (byte)(48+MacAddr-10);
		}
		//BBCC:指令資料長度
		SendBuf[3] = (byte)0;
		// The length counts the data bytes before ETX, here only the two command bytes.
		SendBuf[4] = (byte)2;
		// 控制TM器作業
		SendBuf[5] = (byte)(48+12);
		SendBuf[6] = (byte)(48+1);
		//	ETX=3
		SendBuf[7] = (byte)3;
		//	 XOR 
		SendBuf[8] = CalXOR(SendBuf,8);
		
		// The frame is STX, two address digits, two length bytes, data, ETX and XOR, which is 9
		// bytes here. The count passed to CalXOR equals the checksum's own index.
		nSendLen = 9;
		// 傳送資料
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK){
			if(Debug) LogUtiltemp1.i(TAG1, "K720_S70GetCardID("+MacAddr+", CardID, RecordInfo)"
					+"->SendData return "+nRet);
			return nRet;
		}
		// RecordInfo[0] is written only after the send succeeded, so a send failure leaves it as
		// passed. RecordInfo needs at least one element.
		RecordInfo[0] ="TX: "; 
		for(int i=0;i<nSendLen;i++){	
			RecordInfo[0] +=ByteToString(SendBuf[i]);
		}
		RecordInfo[0] +="\r\n";
		nRet = CommandEX_Addr(MacAddr,RecvBuf,msgDataLen, RecordInfo);
		if(nRet != OK){
			if(Debug) LogUtiltemp1.i(TAG1, "K720_S70GetCardID("+MacAddr+", CardID, RecordInfo)"
					+"->CommandEX_Addr return "+nRet);
			return nRet;
		}
			// The reply must echo the first command byte at RecvBuf[6]. Otherwise ERR is returned.
			if(RecvBuf[6] != SendBuf[5]){
				if(Debug) LogUtiltemp1.i(TAG1, "K720_S70GetCardID("+MacAddr+", CardID, RecordInfo)"
						+"->RecvBuf[6]"+ 
						" != SendBuf[5] return -1");
				return ERR;
			}
			// This check must come before the next one, because a non-0x50 reply with code 0 would
			// otherwise be returned as 0, which equals OK.
			if(RecvBuf[5] == (byte)0x4E && RecvBuf[8] == 0x00){
				if(Debug) LogUtiltemp1.i(TAG1, "K720_S70GetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter" );
				return Bad_Parameter;
			}
			// Any reply other than 0x50 returns the reader's error byte at RecvBuf[8] as the
			// result.
			if(RecvBuf[5] != (byte)0x50){
				if(Debug) LogUtiltemp1.i(TAG1, "K720_S70GetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8] );
				return RecvBuf[8];
			}
			// The payload starts at RecvBuf[8], and the reported length minus 10 framing bytes is
			// copied, so CardID must be at least that long.
			CopyArray(CardID,0,RecvBuf,8,msgDataLen[0]-10);
			if(Debug)
				LogUtiltemp1.i(TAG1, "K720_S70GetCardID("+MacAddr+", \""+ByteArrayToString(CardID,4)+"\", RecordInfo) return OK");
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
		// _Key must hold at least six bytes, which go to SendBuf[9] to SendBuf[14].
		byte[] SendBuf = new byte[18], RecvBuf = new byte[40];
		int nRet, nSendLen;
		int[] msgDataLen = new int[2];
	
		SendBuf[0] = STX;
		if(MacAddr < 0 || MacAddr > 15){
			if(Debug) LogUtiltemp1.i(TAG1, "K720_S70LoadSecKey("+MacAddr+", "+SectorAddr+", "+_KeyType+", "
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
		// 10 is two command bytes, sector, key type and six key bytes.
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
		
		nSendLen = 17;
		// 傳送資料
		nRet = SendData(SendBuf,nSendLen);
		if(nRet != OK){
			if(Debug) LogUtiltemp1.i(TAG1, "K720_S70LoadSecKey("+MacAddr+", "+SectorAddr+", "+_KeyType+", "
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
			if(Debug) LogUtiltemp1.i(TAG1, "K720_S70LoadSecKey("+MacAddr+", "+SectorAddr+", "+_KeyType+", "
			+"\""+ByteArrayToString(_Key,6)+"\""+", RecordInfo)"
					+"->CommandEX_Addr return "+nRet);
			return nRet;
		}
			if(RecvBuf[6] != SendBuf[5]){
				if(Debug) LogUtiltemp1.i(TAG1, "K720_S70LoadSecKey("+MacAddr+", "+SectorAddr+", "+_KeyType+", "
				+"\""+ByteArrayToString(_Key,6)+"\""+", RecordInfo)"
						+"->RecvBuf[6] != SendBuf[5] return -1");
				return ERR;
			}
			if(RecvBuf[5] == (byte)0x4E && RecvBuf[8] == 0x00){
				if(Debug) LogUtiltemp1.i(TAG1, "K720_S70LoadSecKey("+MacAddr+", "+SectorAddr+", "+_KeyType+", "
						+"\""+ByteArrayToString(_Key,6)+"\""+", RecordInfo) return Bad_Parameter" );
				return Bad_Parameter;
			}
			if(RecvBuf[5] != (byte)0x50){
				if(Debug) LogUtiltemp1.i(TAG1, "K720_S70LoadSecKey("+MacAddr+", "+SectorAddr+", "+_KeyType+", "
						+"\""+ByteArrayToString(_Key,6)+"\""+", RecordInfo) return "+RecvBuf[8] );
				return RecvBuf[8];
			}
			if(Debug) LogUtiltemp1.i(TAG1, "K720_S70LoadSecKey("+MacAddr+", "+SectorAddr+", "+_KeyType+", "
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
		byte[] SendBuf = new byte[11], RecvBuf = new byte[40];
		int nRet, nSendLen;
		int[] msgDataLen = new int[2];
		byte	Addr;
	
		SendBuf[0] = STX;
		if(MacAddr < 0 || MacAddr > 15){
			if(Debug) LogUtiltemp1.i(TAG1, "K720_S70ReadBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", BlockData, RecordInfo) return Bad_Parameter" );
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
		// The block range 0 to 15 and the sector range 0 to 39 are checked before the tighter
		// per-sector block limit below.
		if(BlockAddr < 0 || BlockAddr > 15){
			if(Debug) LogUtiltemp1.i(TAG1, "K720_S70ReadBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", BlockData, RecordInfo) return Bad_Parameter" );
			return Bad_Parameter;
		}
		if(SectorAddr < 0 || SectorAddr > 39){
			if(Debug) LogUtiltemp1.i(TAG1, "K720_S70ReadBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", BlockData, RecordInfo) return Bad_Parameter" );
			return Bad_Parameter;
		}
		
		if(SectorAddr >= 0 && SectorAddr <= 31){
			if(BlockAddr > 3){
				if(Debug) LogUtiltemp1.i(TAG1, "K720_S70ReadBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", BlockData, RecordInfo) return Bad_Parameter" );
				return Bad_Parameter;
			}
			// Sectors 0 to 31 have 4 blocks each: sector 5 block 2 gives 22, and sector 31 block 3
			// gives 127.
			Addr = (byte)(SectorAddr*4+BlockAddr);
		}else{
			// Sectors 32 to 39 have 16 blocks each, starting at 128: sector 33 block 1 gives 145,
			// and sector 39 block 15 gives 255, which is stored as byte -1 and sent as 0xFF.
			Addr = (byte)(128+(SectorAddr-32)*16+BlockAddr);
		}
		//BBCC:指令資料長度
		SendBuf[3] = (byte)0;
		// 3 is two command bytes plus the block address.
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
			if(Debug) LogUtiltemp1.i(TAG1, "K720_S70ReadBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", BlockData, RecordInfo)"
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
			if(Debug) LogUtiltemp1.i(TAG1, "K720_S70ReadBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", BlockData, RecordInfo)"
					+"->CommandEX_Addr return "+nRet);
			return nRet;
		}
			if(RecvBuf[6] != SendBuf[5]){
				if(Debug) LogUtiltemp1.i(TAG1, "K720_S70ReadBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", BlockData, RecordInfo)"
						+"->RecvBuf[6]"+ 
						" != SendBuf[5] return -1");
				return ERR;
			}
			if(RecvBuf[5] == (byte)0x4E && RecvBuf[8] == 0x00){
				if(Debug) LogUtiltemp1.i(TAG1, "K720_S70ReadBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", BlockData, RecordInfo) return Bad_Parameter" );
				return Bad_Parameter;
			}
			if(RecvBuf[5] != (byte)0x50){
				if(Debug) LogUtiltemp1.i(TAG1, "K720_S70ReadBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", BlockData, RecordInfo) return "+RecvBuf[8] );
				return RecvBuf[8];
			}
			// The copy rule is the same as for the card ID, so BlockData must hold the reply
			// payload.
			CopyArray(BlockData,0,RecvBuf,8,msgDataLen[0]-10);
			if(Debug)
				LogUtiltemp1.i(TAG1, "K720_S70ReadBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return OK");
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
		// BlockData must hold at least 16 bytes, and all 16 are sent.
		byte[] SendBuf = new byte[27], RecvBuf = new byte[40];
		int nRet, nSendLen;
		int[] msgDataLen = new int[2];
		byte	Addr;
	
		SendBuf[0] = STX;
		if(MacAddr < 0 || MacAddr > 15){
			if(Debug) LogUtiltemp1.i(TAG1, "K720_S70WriteBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return Bad_Parameter" );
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
			if(Debug) LogUtiltemp1.i(TAG1, "K720_S70WriteBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return Bad_Parameter" );
			return Bad_Parameter;
		}
		//Region No.(0~39) 
		if(SectorAddr < 0 || SectorAddr > 39){
			if(Debug) LogUtiltemp1.i(TAG1, "K720_S70WriteBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return Bad_Parameter" );
			return Bad_Parameter;
		}
		// The block numbering is the same as in K720_S70ReadBlock.
		if(SectorAddr >= 0 && SectorAddr <= 31){
			if(BlockAddr > 3){
				if(Debug) LogUtiltemp1.i(TAG1, "K720_S70WriteBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return Bad_Parameter" );
				return Bad_Parameter;
			}
			Addr = (byte)(SectorAddr*4+BlockAddr);
		}else{
			Addr = (byte)(128+(SectorAddr-32)*16+BlockAddr);
		}
		
		//BBCC:指令資料長度
		SendBuf[3] = (byte)0;
		// 19 is two command bytes, the block address and 16 data bytes.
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
			if(Debug) LogUtiltemp1.i(TAG1, "K720_S70WriteBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo)"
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
			if(Debug) LogUtiltemp1.i(TAG1, "K720_S70WriteBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo)"
					+"->CommandEX_Addr return "+nRet);
			return nRet;
		}
			if(RecvBuf[6] != SendBuf[5]){
				if(Debug) LogUtiltemp1.i(TAG1, "K720_S70WriteBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo)"
						+"->RecvBuf[6]"+ 
						" != SendBuf[5] return -1");
				return ERR;
			}
			if(RecvBuf[5] == (byte)0x4E && RecvBuf[8] == 0x00){
				if(Debug) LogUtiltemp1.i(TAG1, "K720_S70WriteBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return Bad_Parameter" );
				return Bad_Parameter;
			}
			if(RecvBuf[5] != (byte)0x50){
				if(Debug) LogUtiltemp1.i(TAG1, "K720_S70WriteBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return "+RecvBuf[8] );
				return RecvBuf[8];
			}
			if(Debug) LogUtiltemp1.i(TAG1, "K720_S70WriteBlock("+MacAddr+", "+SectorAddr+", "+BlockAddr+", \""+ByteArrayToString(BlockData,16)+"\", RecordInfo) return OK");
			return OK;
	}
	
	
}
