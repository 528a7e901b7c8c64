package FendaTor;

/**
 * Wraps one dispenser module at address m_MacAddr. synchronized locks per instance, while
 * m_MacAddr is static and shared by all instances.
 */
public class K720_Serial {
	// 有关串口操作相关常量
	static int OK = 0;
	static int Bad_Parameter = -200;

	/**
	 * Positive codes returned by this class itself. ErrorCode has no entry for them (161, 164,
	 * 165, 166), so they get "" in Chinese and "Undefine Error Code" in English.
	 */
	static int CardBoxFull = 0xA1;
	static int HaveNoCard = 0xA4;
	static int MoveCardTimeOut = 0xA5;
	static int EnterCardTimeOut = 0xA6;

	/**
	 * Millisecond timeouts that K720_MoveCard passes on.
	 */
	static int SendCard_Time = 15000;
	static int EjectCard_Time = 4000;
	static int RetainCard_Time = 4000;

	/**
	 * The four status groups reuse 0x30 upward, so a value means something only alongside the
	 * output array it was written to.
	 */
	static byte IDLE = 0x30;
	static byte FAULT = 0x31;
	static byte READY_FAILED = 0x32;
	static byte SENDINGCARD = 0x33;
	static byte RETAININGCARD = 0x34;
	static byte SENDCARD_FAILED = 0x35;
	static byte RETAINCARD_FAILED = 0x36;

	static byte OVERLAP = 0x30;
	static byte JAM = 0x31;
	static byte MEDIAPRESENT = 0x32;
	static byte MEDIANOTPRESENT = 0x33;
	static byte MEDIAENTERING = 0x34;

	static byte CARDBOXEMPTY = 0x30;
	static byte CARDBOXLESS = 0x31;
	static byte CARDBOXMORE = 0x32;
	static byte CARDBOXNOTFULL = 0x33;
	static byte CARDBOXFULL = 0x34;

	static byte RETAINBOXNOTFULL = 0x30;
	static byte RETAINBOXFULL = 0x31;

	// 模块地址
	public static byte m_MacAddr = 0;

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
		byte[] cmd = new byte[3];
		byte[] Recv = new byte[10];
		String[] RecordInfo = new String[2];
		// Reset before each polling loop, so each timeout counts from the command that starts that
		// wait.
		long m_startTime = System.currentTimeMillis();
		long m_endTime = System.currentTimeMillis();

		int nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
		if (nRet != OK) {
			return nRet;
		}
		// Recv is not queried again after this block, so the checks below still use the readings
		// taken before the fault query and the 1500 ms wait.
		if ((Recv[0] & 0x04) == 0x04) // 有故障 查询故障
		{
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

		// Channel bits 0x03 equal to 0 means no card in the channel. A partly entered card (0x01)
		// skips the enter step and goes straight to the retain command.
		if ((Recv[3] & 0x03) == 0x00) // 没进卡
		{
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
			// With EnterTimeOut <= 0 the loop never runs. Bit 0x02 is then still clear from the
			// first query, so the method returns EnterCardTimeOut.
			while (m_endTime - m_startTime < EnterTimeOut) {
				m_endTime = System.currentTimeMillis();
				// The query's return code is ignored; only the bits left in Recv decide.
				K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
				if ((Recv[3] & 0x02) == 0x02) // 到位
				{
					break;
				}
				// An interrupt only cuts this 200 ms wait short. The flag is cleared when caught,
				// so polling goes on until the timeout.
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if ((Recv[3] & 0x02) != 0x02) // 进卡超时
			{
				return EnterCardTimeOut;
			}
		}
		// 回收
		cmd[0] = 0x44;
		cmd[1] = 0x42;
		nRet = K720_SendCmd(m_MacAddr, cmd, 2, RecordInfo);
		if (nRet != OK) {
			return nRet;
		}

		m_startTime = System.currentTimeMillis();
		m_endTime = System.currentTimeMillis();
		// Each pass takes about 200 ms plus one query. With TimeOut 4000 that gives at most about
		// 20 checks, and the last pass can run past TimeOut by one sleep.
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
			}
		}
		// Success means the channel is empty again; any card still sensed after TimeOut gives
		// MoveCardTimeOut.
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
		// Maps 0x30..0x34 to send, two eject modes, retain to the retain box, and retain to the
		// card box. Any other byte returns Bad_Parameter (-200).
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
			// flag false means an empty channel returns HaveNoCard instead of pulling a card in
			// first.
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
		// Only Recv[0]..Recv[3] are read. Each output array must have at least one element; only
		// index 0 is written.
		byte[] Recv = new byte[10];
		String[] RecordInfo = new String[2];

		int nRet = K720_SensorQuery(m_MacAddr, Recv, RecordInfo);
		if (nRet != 0) {
			return nRet;
		}
		// 设备
		if ((Recv[0] & 0x04) == 0x04) {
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
			CardBoxStatus[0] = CARDBOXEMPTY;
		} else if ((Recv[2] & 0x01) == 0x01) {
			CardBoxStatus[0] = CARDBOXLESS;
		} else if (((Recv[0] & 0x01) == 0x01) && ((Recv[2] & 0x08) == 0x00)) {
			CardBoxStatus[0] = CARDBOXNOTFULL;
		} else if ((Recv[2] & 0x08) == 0x08) {
			CardBoxStatus[0] = CARDBOXFULL;
		} else if (((Recv[3] & 0x08) == 0x00) && ((Recv[2] & 0x01) == 0x00)) {
			CardBoxStatus[0] = CARDBOXMORE;
		}

		// 回收箱
		if ((Recv[0] & 0x08) == 0x08) {
			RetainBoxStatus[0] = RETAINBOXFULL;
		} else {
			RetainBoxStatus[0] = RETAINBOXNOTFULL;
		}

		// Always 0 here; any query failure returned earlier with the outputs left untouched.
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
		// Unlisted codes return this empty string only in the Chinese table. The English table has
		// a default text instead.
		String str = "";
		// LanguageFlag　0 为中文 1 为英文
		if (LanguageFlag == 0) {
			// Negative codes come from the serial and parameter side; codes from 0 upward are
			// device and card replies. 0 maps to an undefined-command text, not success, so test
			// for OK before looking up a message.
			switch (Error_Code) {
				case -999:
					str = "";
					break;
				case -998:
					str = "";
					break;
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
				// -3 has text only in this table; in English it falls to the default.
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
					str = "Undefine Command";
					break;
				case 6:
					str = "Power Error, Vlotage is exceed 13V";
					break;
				case 7:
					str = "Power Error, Vlotage is less than 10V";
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
