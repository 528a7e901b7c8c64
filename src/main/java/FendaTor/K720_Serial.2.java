package FendaTor;

/**
 * Driver for a reader on a serial link. Each public call builds one frame (STX, two ASCII address
 * digits, two length bytes, 0x3B, a command code, parameters, ETX, XOR byte), sends it, reads one
 * reply and returns 0, a negative code or the device's own code.
 */
public class K720_Serial {
    ////////////////////////////////  常数定义  Constants definition  ///////////////////////////////
    static int ERR = -1; //Error
    static int OK = 0; //OK
    static byte STX = 0x02;
    /**
     * Returned both for an address outside 0..15 and for an 'N' reply whose error byte is 0, so a
     * caller cannot tell these two cases apart.
     */
    static int Bad_Parameter = -200;
    private static String TAG1 = "Call Function";

    /**
     * Private and never set in this class, so the LogUtiltemp1 calls never run as shown.
     */
    private static boolean Debug = false;

    /**
     * Reads the card id. Synchronized, so exchanges on the same object never interleave.
     * RecordInfo needs at least one element, and CardID must hold msgDataLen[0] - 10 bytes.
     */
    public synchronized int K720_S50GetCardID(byte MacAddr, byte[] CardID, String[] RecordInfo) {
        int nSendLen;
        byte byXOR;
        int nRet;
        int[] msgDataLen = new int[2];
        byte[] SendBuf = new byte[10];
        byte[] RecvBuf = new byte[40];

        SendBuf[0] = STX;

        // byte is signed, so values 0x80..0xFF arrive negative and are rejected by the < 0 test.
        if (MacAddr < 0 || MacAddr > 0xF) {
            if (Debug) {
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50GetCardID(").append(MacAddr).append(", CardID, RecordInfo) return Bad_Parameter").toString());
            }
            return Bad_Parameter;
        }

        // The address goes out as two decimal ASCII digits: 7 becomes "07" and 12 becomes "12".
        if (MacAddr >= 0 && MacAddr <= 9) {
            SendBuf[1] = (byte) ('0');
            SendBuf[2] = (byte) ('0' + MacAddr);
        } else {
            SendBuf[1] = (byte) ('1');
            SendBuf[2] = (byte) ('0' + MacAddr - 10);
        }

        // Length of data , include [3]~[N]
        nSendLen = 3;
        // Two length bytes, high then low. The 2 counts 0x3B and the command code, the bytes
        // between the length field and ETX.
        SendBuf[nSendLen++] = 0;
        SendBuf[nSendLen++] = 2;
        SendBuf[nSendLen++] = 0x3b;
        SendBuf[nSendLen++] = 0x31; //Command code

        // Send ETX
        SendBuf[nSendLen++] = 0x03;

        // Calculate XOR Code
        byXOR = CalXOR(SendBuf, nSendLen);
        // ETX is already within the nSendLen bytes handed to CalXOR, and the check byte is
        // appended afterwards, so it is not part of its own calculation.
        SendBuf[nSendLen++] = byXOR;

        // Send Data to READER
        nRet = SendData(SendBuf, nSendLen);

        // On a send failure RecordInfo[0] keeps whatever the caller passed; the TX dump is written
        // only after a successful send.
        if (nRet != OK) {
            if (Debug) {
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50GetCardID(").append(MacAddr).append(", CardID, RecordInfo)->SendData return ").append(nRet).toString());
            }
            return nRet;
        }

        RecordInfo[0] = "TX: ";
        for (int i = 0; i < nSendLen; i++) {
            RecordInfo[0] += ByteToString(SendBuf[i]);
        }
        RecordInfo[0] += "\r\n";


        // msgDataLen[0] filled in here sets how many payload bytes are copied out below.
        nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);


        if (nRet != 0) {
            if (Debug) {
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50GetCardID(").append(MacAddr).append(", CardID, RecordInfo)->CommandEX_Addr return ").append(nRet).toString());
            }
            return nRet;
        }

		// Analyze Receive String
        if (RecvBuf[6] != SendBuf[5]) {
            // Reached when reply byte 6 does not echo SendBuf[5], the 0x3B marker, so the reply
            // does not belong to this command.
            if (Debug) {
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50GetCardID(").append(MacAddr).append(", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1").toString());
            }
            return ERR;
        }

        // 'N' marks a refused command and byte 8 holds its code; a code of 0 is reported as
        // Bad_Parameter.
        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
            if (Debug) {
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50GetCardID(").append(MacAddr).append(", CardID, RecordInfo) return Bad_Parameter").toString());
            }
            return Bad_Parameter;
        }

        // Any status other than 'P' returns byte 8 as a signed byte, so device codes above 0x7F
        // come back negative.
        if (RecvBuf[5] != 'P') {
            if (Debug) {
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50GetCardID(").append(MacAddr).append(", CardID, RecordInfo) return ").append(RecvBuf[8]).toString());
            }
            return RecvBuf[8];
        }

        // The payload starts at reply byte 8 and is msgDataLen[0] less 10 bytes long; for example,
        // 14 gives a 4-byte id.
        CopyArray(CardID, 0, RecvBuf, 8, msgDataLen[0] - 10);
        if (Debug) {
            LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50GetCardID(").append(MacAddr).append(", \"").append(ByteArrayToString(CardID, 4)).append("\", RecordInfo) return OK").toString());
        }
        return OK;
    }

    /**
     * Loads a 6-byte key for a sector; _Key must hold at least 6 bytes. The frame is 17 bytes in
     * an 18-byte buffer.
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
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50LoadSecKey(").append(MacAddr).append(", ").append(SectorAddr).append(", ").append(_KeyType).append(", \"").append(ByteArrayToString(_Key, 6)).append("\", RecordInfo) return Bad_Parameter").toString());
            }
            return Bad_Parameter;
        }

        if (MacAddr >= 0 && MacAddr <= 9) {
            SendBuf[1] = (byte) ('0');
            SendBuf[2] = (byte) ('0' + MacAddr);
        } else {
            SendBuf[1] = (byte) ('1');
            SendBuf[2] = (byte) ('0' + MacAddr - 10);
        }

        // Length of data , include [3]~[N]
        nSendLen = 3;
        SendBuf[nSendLen++] = 0;
        // 0x0A = 10 bytes: 0x3B, command code, sector, key type and six key bytes.
        SendBuf[nSendLen++] = 0x0A;
        SendBuf[nSendLen++] = 0x3B;
        SendBuf[nSendLen++] = 0x32; // Command code

        // Sector, key type and key, Len=8
        SendBuf[nSendLen++] = SectorAddr;
        SendBuf[nSendLen++] = _KeyType;
        // nSendLen is 9 here (3 + 4 + 2), so _Key[0..5] lands at SendBuf[9..14].
        CopyArray(SendBuf, nSendLen, _Key, 0, 6);
        nSendLen += 6;
        // Send ETX
        SendBuf[nSendLen++] = 0x03;

        // Calculate XOR Code
        byXOR = CalXOR(SendBuf, nSendLen);
        SendBuf[nSendLen++] = byXOR;

        // Send Data to READER
        nRet = SendData(SendBuf, nSendLen);

        if (nRet != OK) {
            if (Debug) {
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50LoadSecKey(").append(MacAddr).append(", ").append(SectorAddr).append(", ").append(_KeyType).append(", \"").append(ByteArrayToString(_Key, 6)).append("\", RecordInfo)->SendData return ").append(nRet).toString());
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
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50LoadSecKey(").append(MacAddr).append(", ").append(SectorAddr).append(", ").append(_KeyType).append(", \"").append(ByteArrayToString(_Key, 6)).append("\", RecordInfo)->CommandEX_Addr return ").append(nRet).toString());
            }
            return nRet;
        }

		// Analyze Receive String
        if (RecvBuf[6] != SendBuf[5]) {
            if (Debug) {
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50LoadSecKey(").append(MacAddr).append(", ").append(SectorAddr).append(", ").append(_KeyType).append(", \"").append(ByteArrayToString(_Key, 6)).append("\", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1").toString());
            }
            return ERR;
        }

        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
            if (Debug) {
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50LoadSecKey(").append(MacAddr).append(", ").append(SectorAddr).append(", ").append(_KeyType).append(", \"").append(ByteArrayToString(_Key, 6)).append("\", RecordInfo) return Bad_Parameter").toString());
            }
            return Bad_Parameter;
        }

        if (RecvBuf[5] != 'P') {
            if (Debug) {
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50LoadSecKey(").append(MacAddr).append(", ").append(SectorAddr).append(", ").append(_KeyType).append(", \"").append(ByteArrayToString(_Key, 6)).append("\", RecordInfo) return ").append(RecvBuf[8]).toString());
            }
            return RecvBuf[8];
        }

        if (Debug) {
            LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50LoadSecKey(").append(MacAddr).append(", ").append(SectorAddr).append(", ").append(_KeyType).append(", \"").append(ByteArrayToString(_Key, 6)).append("\", RecordInfo) return OK").toString());
        }
        return OK;
    }

    /**
     * Reads one block. BlockData needs room for msgDataLen[0] - 10 bytes, and 16 are logged.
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
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50ReadBlock(").append(MacAddr).append(", ").append(SectorAddr).append(", ").append(BlockAddr).append(", BlockData, RecordInfo) return Bad_Parameter").toString());
            }
            return Bad_Parameter;
        }

        if (MacAddr >= 0 && MacAddr <= 9) {
            SendBuf[1] = (byte) ('0');
            SendBuf[2] = (byte) ('0' + MacAddr);
        } else {
            SendBuf[1] = (byte) ('1');
            SendBuf[2] = (byte) ('0' + MacAddr - 10);
        }

        // Length of data , include [3]~[N]
        nSendLen = 3;
        SendBuf[nSendLen++] = 0;
        // A length of 3 covers 0x3B, the command code and one block number, SectorAddr*4 +
        // BlockAddr. Sector 3, block 2 gives 14. The product is cut to a byte first, so sectors
        // from 32 on wrap.
        SendBuf[nSendLen++] = 3;
        SendBuf[nSendLen++] = 0x3B;
        SendBuf[nSendLen++] = 0x33; // Command code
        // Block Address
        SendBuf[nSendLen++] = (byte) (((byte) (SectorAddr * 4)) + BlockAddr);
        // Send ETX
        SendBuf[nSendLen++] = 0x03;

        // Calculate XOR Code
        byXOR = CalXOR(SendBuf, nSendLen);
        SendBuf[nSendLen++] = byXOR;

        // Send Data to READER
        nRet = SendData(SendBuf, nSendLen);

        if (nRet != OK) {
            if (Debug) {
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50ReadBlock(").append(MacAddr).append(", ").append(SectorAddr).append(", ").append(BlockAddr).append(", BlockData, RecordInfo)->SendData return ").append(nRet).toString());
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
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50ReadBlock(").append(MacAddr).append(", ").append(SectorAddr).append(", ").append(BlockAddr).append(", BlockData, RecordInfo)->CommandEX_Addr return ").append(nRet).toString());
            }
            return nRet;
        }

		// Analyze Receive String
        if (RecvBuf[6] != SendBuf[5]) {
            if (Debug) {
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50ReadBlock(").append(MacAddr).append(", ").append(SectorAddr).append(", ").append(BlockAddr).append(", BlockData, RecordInfo)->RecvBuf[6] != SendBuf[5] return -1").toString());
            }
            return ERR;
        }

        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
            if (Debug) {
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50ReadBlock(").append(MacAddr).append(", ").append(SectorAddr).append(", ").append(BlockAddr).append(", BlockData, RecordInfo) return Bad_Parameter").toString());
            }
            return Bad_Parameter;
        }

        if (RecvBuf[5] != 'P') {
            if (Debug) {
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50ReadBlock(").append(MacAddr).append(", ").append(SectorAddr).append(", ").append(BlockAddr).append(", BlockData, RecordInfo) return ").append(RecvBuf[8]).toString());
            }
            return RecvBuf[8];
        }

        // A 16-byte block reply corresponds to msgDataLen[0] of 26.
        CopyArray(BlockData, 0, RecvBuf, 8, msgDataLen[0] - 10);
        if (Debug) {
            LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50ReadBlock(").append(MacAddr).append(", ").append(SectorAddr).append(", ").append(BlockAddr).append(", \"").append(ByteArrayToString(BlockData, 16)).append("\", RecordInfo) return OK").toString());
        }
        return OK;
    }

    /**
     * Writes 16 bytes taken from BlockData, which must hold at least 16. The frame is 26 bytes: 7
     * header, block number, 16 data, ETX and XOR.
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
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50WriteBlock(").append(MacAddr).append(", ").append(SectorAddr).append(", ").append(BlockAddr).append(", \"").append(ByteArrayToString(BlockData, 16)).append("\", RecordInfo) return Bad_Parameter").toString());
            }
            return Bad_Parameter;
        }

        if (MacAddr >= 0 && MacAddr <= 9) {
            SendBuf[1] = (byte) ('0');
            SendBuf[2] = (byte) ('0' + MacAddr);
        } else {
            SendBuf[1] = (byte) ('1');
            SendBuf[2] = (byte) ('0' + MacAddr - 10);
        }

        // Length of data , include [3]~[N]
        nSendLen = 3;
        SendBuf[nSendLen++] = 0;
        // 19 bytes: 0x3B, command code, block number and 16 data bytes.
        SendBuf[nSendLen++] = 19;
        SendBuf[nSendLen++] = 0x3B;
        SendBuf[nSendLen++] = 0x34; // Command code


        // Block Address
        SendBuf[nSendLen++] = (byte) (((byte) (SectorAddr * 4)) + BlockAddr);
        // Block Data,Len=16
        CopyArray(SendBuf, nSendLen, BlockData, 0, 16);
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
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50WriteBlock(").append(MacAddr).append(", ").append(SectorAddr).append(", ").append(BlockAddr).append(", \"").append(ByteArrayToString(BlockData, 16)).append("\", RecordInfo)->SendData return ").append(nRet).toString());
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
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50WriteBlock(").append(MacAddr).append(", ").append(SectorAddr).append(", ").append(BlockAddr).append(", \"").append(ByteArrayToString(BlockData, 16)).append("\", RecordInfo)->CommandEX_Addr return ").append(nRet).toString());
            }
            return nRet;
        }

		// Analyze Receive String
        if (RecvBuf[6] != SendBuf[5]) {
            if (Debug) {
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50WriteBlock(").append(MacAddr).append(", ").append(SectorAddr).append(", ").append(BlockAddr).append(", \"").append(ByteArrayToString(BlockData, 16)).append("\", RecordInfo)->RecvBuf[6] != SendBuf[5] return -1").toString());
            }
            return ERR;
        }

        if (RecvBuf[5] == 'N' && RecvBuf[8] == 0) {
            if (Debug) {
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50WriteBlock(").append(MacAddr).append(", ").append(SectorAddr).append(", ").append(BlockAddr).append(", \"").append(ByteArrayToString(BlockData, 16)).append("\", RecordInfo) return Bad_Parameter").toString());
            }
            return Bad_Parameter;
        }

        if (RecvBuf[5] != 'P') {
            if (Debug) {
                LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50WriteBlock(").append(MacAddr).append(", ").append(SectorAddr).append(", ").append(BlockAddr).append(", \"").append(ByteArrayToString(BlockData, 16)).append("\", RecordInfo) return ").append(RecvBuf[8]).toString());
            }
            return RecvBuf[8];
        }

        if (Debug) {
            LogUtiltemp1.i(TAG1, new StringBuilder().append("K720_S50WriteBlock(").append(MacAddr).append(", ").append(SectorAddr).append(", ").append(BlockAddr).append(", \"").append(ByteArrayToString(BlockData, 16)).append("\", RecordInfo) return OK").toString());
        }
        return OK;
    }

}
