package FendaTor;

/**
 * Builds command frames for readers addressed 0x00-0x0F, sends them and checks the reply. A frame
 * is STX, two ASCII address digits, a two-byte big-endian length, the command bytes and
 * parameters, 0x03, then a CalXOR byte. Each public method is synchronized, so on one instance a
 * send and its reply finish before another command starts.
 */
public class K720_Serial {
    /** Procedure call failure.*/
    static int ERR=-1;	 
    /** Procedure call success.*/
    static int OK=0;
    /** The command packet start byte (Hex value).*/
    static byte STX=0x02;
    /** Command parameter is incorrect.*/
    static int Bad_Parameter=-200;
    private static String TAG1="Call Function";
    /**
     * Logging through LogUtiltemp1 happens only while this is true.
     */
    private static boolean Debug=false;

    /**
     * Sends the halt command to the reader at the given address.
     *
     * @param MacAddr RF module Address(0x00-0x0F)
     * @param RecordInfo Record information
     * @return status value:
     *  0=success, RecordInfo provide the information;
     *  -1=the reply does not belong to the command sent;
     *  -200=Command parameter is incorrect;
     *  otherwise the error returned by the send or receive step, or the error code in the reply.
     */
    public synchronized int K720_ULHalt(byte MacAddr, String[] RecordInfo)
    {
        byte[] SendBuf = new byte[27];
        byte[] RecvBuf = new byte[40];
        int[] msgDataLen = new int[2];

        SendBuf[0] = STX;
        // The byte is signed, so values 0x80-0xFF are negative and fail here. Addresses 0x0A-0x0F
        // become '1' plus '0'..'5'; for example, 0x0C is sent as 0x31 0x32.
        if (MacAddr >= 0x00 && MacAddr <= 0x0F)
        {
            // address is sent as two ASCII digits
            switch (MacAddr)
            {
                case (byte)0x00:
                case (byte)0x01:
                case (byte)0x02:
                case (byte)0x03:
                case (byte)0x04:
                case (byte)0x05:
                case (byte)0x06:
                case (byte)0x07:
                case (byte)0x08:
                case (byte)0x09:
                    SendBuf[1] = 0x30;
                    SendBuf[2] = (byte)(0x30 + MacAddr);
                    break;
                default:
                    SendBuf[1] = 0x31;
                    SendBuf[2] = (byte)(0x30 + MacAddr - 0x0A);
                    break;
            }
            SendBuf[3] = 0;
            SendBuf[4] = 2;
            SendBuf[5] = (byte)'=';
            SendBuf[6] = '4';
            SendBuf[7] = (byte)0x03;
            // CalXOR is given the count of bytes before the checksum slot. The count must follow
            // any change to the frame length.
            SendBuf[8] = CalXOR(SendBuf, 8);
            int nSendLen = 9;
            int nRet = SendData(SendBuf, 9);
            if (nRet != OK)
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULHalt("+MacAddr+", RecordInfo)->SendData return "+nRet);
                }
                return nRet;
            }

            // RecordInfo[0] is overwritten only after a successful send. If the send fails, the
            // caller's value stays. RecordInfo needs at least one element.
            RecordInfo[0] = "TX: " ;
            for(int i = 0; i < nSendLen; i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
            if (nRet != 0)
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULHalt("+MacAddr+", RecordInfo)->CommandEX_Addr return "+nRet);
                }
                return nRet;
            }

            // The command letter echoed at RecvBuf[6] is checked first, so a reply to some other
            // command is reported as ERR and its status byte is never read.
            if (RecvBuf[6] != SendBuf[5])
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULHalt("+MacAddr+", RecordInfo)->RecvBuf[6] != SendBuf[5] return "+ERR);
                }
                return ERR;
            }
            // This is tested before the generic non-'P' branch because that branch returns
            // RecvBuf[8]. An 'N' reply with code 0 would then come back as 0, which equals OK.
            if (RecvBuf[5] == 'N' && RecvBuf[8] == 0x00)
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULHalt("+MacAddr+", RecordInfo) return Bad_Parameter");
                }
                return Bad_Parameter;
            }
            // Any status other than 'P' returns the reply code at RecvBuf[8] as a signed byte, so
            // codes 0x80-0xFF arrive as -128..-1.
            if (RecvBuf[5] != 'P')
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULHalt("+MacAddr+", RecordInfo) return "+RecvBuf[8]);
                }
                return RecvBuf[8];
            }
            if(Debug){
                LogUtiltemp1.i(TAG1, "K720_ULHalt("+MacAddr+", RecordInfo) return OK");
            }
            return OK;
        }
        else
        {
            if(Debug){
                LogUtiltemp1.i(TAG1, "K720_ULHalt("+MacAddr+", RecordInfo) return Bad_Parameter");
            }
            return Bad_Parameter;
        }
    }

    /**
     * Asks the reader for a card UID and copies it into Uid. Returns OK, ERR for a foreign or
     * badly sized reply, Bad_Parameter, or a send, receive or reply error code.
     */
    public synchronized int K720_15693GetUid(byte MacAddr,byte[] Uid,String[] RecordInfo)
    {
        byte[] SendBuf = new byte[10];
        byte[] RecvBuf = new byte[40];
        int[] msgDataLen = new int[2];
        SendBuf[0] = STX;
        if (MacAddr >= 0x00 && MacAddr <= 0x0F)
        {
            switch (MacAddr)
            {
                case (byte)0x00:
                case (byte)0x01:
                case (byte)0x02:
                case (byte)0x03:
                case (byte)0x04:
                case (byte)0x05:
                case (byte)0x06:
                case (byte)0x07:
                case (byte)0x08:
                case (byte)0x09:
                    SendBuf[1] = 0x30;
                    SendBuf[2] = (byte)(0x30 + MacAddr);
                    break;
                default:
                    SendBuf[1] = 0x31;
                    SendBuf[2] = (byte)(0x30 + MacAddr - 0x0A);
                    break;
            }
            SendBuf[3] = 0x00;
            SendBuf[4] = 0x02;
            SendBuf[5]	= 'H';
            SendBuf[6]	= '0';
            SendBuf[7]	= 0x03;
            SendBuf[8]	= CalXOR(SendBuf, 8);
            int nSendLen = 9;
            int nRet = SendData(SendBuf, 9);
            if (nRet != OK)
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet);
                }
                return nRet;
            }

            RecordInfo[0] = "TX: " ;
            for(int i = 0; i < nSendLen; i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
            if (nRet != 0)
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet);
                }
                return nRet;
            }

            if (RecvBuf[6] != SendBuf[5])
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return "+ERR);
                }
                return ERR;
            }
            if (RecvBuf[5] == 'N' && RecvBuf[8] == 0x00)
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter");
                }
                return Bad_Parameter;
            }
            if (RecvBuf[5] != 'P')
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]);
                }
                return RecvBuf[8];
            }
            // The UID length is the reply length from CommandEX_Addr less 10. For example, 18
            // gives 8 UID bytes taken from RecvBuf[8].
            int nUidLen = msgDataLen[0]-10;
            // This rejects a short reply (negative length), a UID longer than the caller's array,
            // and a copy running past RecvBuf.
            if (nUidLen < 0 || nUidLen > Uid.length || 8 + nUidLen > RecvBuf.length)
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_15693GetUid("+MacAddr+", Uid, RecordInfo) reply length "+msgDataLen[0]+" return "+ERR);
                }
                return ERR;
            }
            CopyArray(Uid, 0, RecvBuf, 8, nUidLen);
            if(Debug){
                LogUtiltemp1.i(TAG1, "K720_15693GetUid("+MacAddr+", \""+ByteArrayToString(Uid, 4)+"\", RecordInfo) return OK");
            }
            return OK;
        }
        else
        {
            if(Debug){
                LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter");
            }
            return Bad_Parameter;
        }
    }

    /**
     * Reads BlockLen blocks starting at BlockAddr into _BlockData. When bUid is set, the first 8
     * bytes of Uid are sent with the request. ReadBlockLen[0] receives the count byte from the
     * reply. The return codes follow K720_15693GetUid.
     */
    public synchronized int K720_15693ReadData(byte MacAddr, boolean bUid, byte[] Uid, byte BlockAddr, byte BlockLen, byte[] _BlockData, byte[] ReadBlockLen, String[] RecordInfo)
    {
        byte[] SendBuf = new byte[30];
        byte[] RecvBuf = new byte[300];
        int[] msgDataLen = new int[2];
        int n=0;
        SendBuf[0] = STX;
        if (MacAddr >= 0x00 && MacAddr <= 0x0F)
        {
            switch (MacAddr)
            {
                case (byte)0x00:
                case (byte)0x01:
                case (byte)0x02:
                case (byte)0x03:
                case (byte)0x04:
                case (byte)0x05:
                case (byte)0x06:
                case (byte)0x07:
                case (byte)0x08:
                case (byte)0x09:
                    SendBuf[1] = 0x30;
                    SendBuf[2] = (byte)(0x30 + MacAddr);
                    break;
                default:
                    SendBuf[1] = 0x31;
                    SendBuf[2] = (byte)(0x30 + MacAddr - 0x0A);
                    break;
            }
            // n is the number of UID bytes inserted after the option byte. Every later offset and
            // the length field shift by n.
            if(bUid)
            {
                n=8;
            }
            else
            {
                n=0;
            }

            SendBuf[3] = 0x00;
            // The length covers two command bytes, the option byte, BlockAddr, BlockLen and n UID
            // bytes. That is 13 with a UID and 5 without.
            SendBuf[4] = (byte)(2+3+n);
            SendBuf[5] = 'H';
            SendBuf[6] = '1';
            if(bUid)
            {
                // 0x22 is followed by an 8-byte UID; 0x02 sends none.
                SendBuf[7] = 0x22;
                try
                {
                    System.arraycopy(Uid, 0, SendBuf, 8, 8);
                }
                catch(Exception e)
                {

                }
            }
            else
            {
                SendBuf[7] = 0x02;
            }
            SendBuf[8+n] = BlockAddr;
            SendBuf[9+n] =  BlockLen;
            SendBuf[10+n] =	0x03;
            // The frame ends at index 11+n, so nSendLen is 12+n.
            SendBuf[11+n] =	CalXOR(SendBuf, 11+n);
            int nSendLen = 12+n;
            int nRet = SendData(SendBuf, 12+n);
            if (nRet != OK)
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet);
                }
                return nRet;
            }

            RecordInfo[0] = "TX: " ;
            for(int i = 0; i < nSendLen; i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
            if (nRet != 0)
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet);
                }
                return nRet;
            }

            if (RecvBuf[6] != SendBuf[5])
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return "+ERR);
                }
                return ERR;
            }
            if (RecvBuf[5] == 'N' && RecvBuf[8] == 0x00)
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter");
                }
                return Bad_Parameter;
            }
            if (RecvBuf[5] != 'P')
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]);
                }
                return RecvBuf[8];
            }
            // length field of the reply
            n=(RecvBuf[3]&0xFF)*256+(RecvBuf[4]&0xFF);
            // n below 4 would give a negative copy length. n+4 must index inside RecvBuf because
            // ReadBlockLen is read there. The n-4 data bytes must fit _BlockData.
            if (n < 4 || n + 4 >= RecvBuf.length || n - 4 > _BlockData.length)
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_15693ReadData("+MacAddr+", RecordInfo) reply length "+n+" return "+ERR);
                }
                return ERR;
            }
            // The data starts at RecvBuf[8] and ends just before RecvBuf[n+4]. For example, n=20
            // gives 16 data bytes in RecvBuf[8..23], and ReadBlockLen comes from RecvBuf[24].
            CopyArray(_BlockData, 0, RecvBuf, 8, n-4);
            ReadBlockLen[0] = RecvBuf[n+4];
            if(Debug){
                LogUtiltemp1.i(TAG1, "K720_15693GetUid("+MacAddr+", \""+ByteArrayToString(Uid, 4)+"\", RecordInfo) return OK");
            }
            return OK;
        }
        else
        {
            if(Debug){
                LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter");
            }
            return Bad_Parameter;
        }
    }

    /**
     * Writes BlockLen blocks of 4 bytes from _BlockData starting at BlockAddr. On success,
     * WriteBlockLen[0] receives RecvBuf[8]. The return codes follow K720_15693GetUid.
     */
    public synchronized int K720_15693WriteData(byte MacAddr, boolean bUid, byte[] Uid, byte BlockAddr, byte BlockLen, byte[] _BlockData, byte[] WriteBlockLen, String[] RecordInfo)
    {
        byte[] SendBuf = new byte[300];
        byte[] RecvBuf = new byte[300];
        int[] msgDataLen = new int[2];
        int n=0;
        SendBuf[0] = STX;
        if (MacAddr >= 0x00 && MacAddr <= 0x0F)
        {
            switch (MacAddr)
            {
                case (byte)0x00:
                case (byte)0x01:
                case (byte)0x02:
                case (byte)0x03:
                case (byte)0x04:
                case (byte)0x05:
                case (byte)0x06:
                case (byte)0x07:
                case (byte)0x08:
                case (byte)0x09:
                    SendBuf[1] = 0x30;
                    SendBuf[2] = (byte)(0x30 + MacAddr);
                    break;
                default:
                    SendBuf[1] = 0x31;
                    SendBuf[2] = (byte)(0x30 + MacAddr - 0x0A);
                    break;
            }
            if(bUid)
            {
                n=8;
            }
            else
            {
                n=0;
            }

            // The length counts 4 data bytes per block and is split high/low. For example,
            // BlockLen 4 with a UID gives 2+3+16+8 = 29, sent as 0x00 0x1D.
            SendBuf[3] = (byte)((2+3+4*BlockLen+n)/256);
            SendBuf[4] = (byte)((2+3+4*BlockLen+n)%256);
            SendBuf[5] = 'H';
            SendBuf[6] = '2';
            if(bUid)
            {
                SendBuf[7] = 0x22;
                try
                {
                    System.arraycopy(Uid, 0, SendBuf, 8, 8);
                }
                catch(Exception e){}
            }
            else
            {
                SendBuf[7] = 0x02;
            }
            SendBuf[8+n] = BlockAddr;
            SendBuf[9+n] =  BlockLen;
            try
            {
                // _BlockData must hold at least 4*BlockLen bytes.
                System.arraycopy(_BlockData, 0, SendBuf, 10+n, 4*BlockLen);
            }
            catch(Exception e){}

            // ETX and the checksum follow the data, so the frame is 12+n+4*BlockLen bytes long.
            SendBuf[10+n+4*BlockLen] =	0x03;
            SendBuf[11+n+4*BlockLen] =	CalXOR(SendBuf, 11+n+4*BlockLen);
            int nSendLen=12+n+4*BlockLen;

            int nRet = SendData(SendBuf, 12+n+4*BlockLen);
            if (nRet != OK)
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet);
                }
                return nRet;
            }

            RecordInfo[0] = "TX: " ;
            for(int i = 0; i < nSendLen; i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
            if (nRet != 0)
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet);
                }
                return nRet;
            }

            if (RecvBuf[6] != SendBuf[5])
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return "+ERR);
                }
                return ERR;
            }
            if (RecvBuf[5] == 'N' && RecvBuf[8] == 0x00)
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter");
                }
                return Bad_Parameter;
            }
            if (RecvBuf[5] != 'P')
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]);
                }
                return RecvBuf[8];
            }
            WriteBlockLen[0]=RecvBuf[8];
            if(Debug){
                LogUtiltemp1.i(TAG1, "K720_15693GetUid("+MacAddr+", \""+ByteArrayToString(Uid, 4)+"\", RecordInfo) return OK");
            }
            return OK;
        }
        else
        {
            if(Debug){
                LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter");
            }
            return Bad_Parameter;
        }
    }

    /**
     * Sends the select command, with the first 8 bytes of Uid when bUid is set. The reply carries
     * no data, only a status. The return codes follow K720_15693GetUid.
     */
    public synchronized int K720_15693ChooseCard(byte MacAddr, boolean bUid, byte[] Uid,  String[] RecordInfo)
    {
        byte[] SendBuf = new byte[300];
        byte[] RecvBuf = new byte[300];
        int[] msgDataLen = new int[2];
        int n=0;
        SendBuf[0] = STX;
        if (MacAddr >= 0x00 && MacAddr <= 0x0F)
        {
            switch (MacAddr)
            {
                case (byte)0x00:
                case (byte)0x01:
                case (byte)0x02:
                case (byte)0x03:
                case (byte)0x04:
                case (byte)0x05:
                case (byte)0x06:
                case (byte)0x07:
                case (byte)0x08:
                case (byte)0x09:
                    SendBuf[1] = 0x30;
                    SendBuf[2] = (byte)(0x30 + MacAddr);
                    break;
                default:
                    SendBuf[1] = 0x31;
                    SendBuf[2] = (byte)(0x30 + MacAddr - 0x0A);
                    break;
            }
            if(bUid)
            {
                n=8;
            }
            else
            {
                n=0;
            }

            // The length covers two command bytes, the option byte and n UID bytes. That is 11
            // with a UID and 3 without.
            SendBuf[3] = (byte)((2+1+n)/256);
            SendBuf[4] = (byte)((2+1+n)%256);
            SendBuf[5] = 'H';
            SendBuf[6] = '3';
            if(bUid)
            {
                SendBuf[7] = 0x22;
                try
                {
                    System.arraycopy(Uid, 0, SendBuf, 8, 8);
                }
                catch(Exception e)
                {
                }
            }
            else
            {
                SendBuf[7] = 0x02;
            }

            // With no block fields, ETX follows the option byte or the UID directly.
            SendBuf[8+n] =	0x03;
            SendBuf[9+n] =	CalXOR(SendBuf, 9+n);
            int nSendLen=10+n;

            int nRet = SendData(SendBuf, 10+n);
            if (nRet != OK)
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->SendData return "+nRet);
                }
                return nRet;
            }

            RecordInfo[0] = "TX: " ;
            for(int i = 0; i < nSendLen; i++)
            {
                RecordInfo[0] += ByteToString(SendBuf[i]);
            }
            RecordInfo[0] += "\r\n";

            nRet = CommandEX_Addr(MacAddr, RecvBuf, msgDataLen, RecordInfo);
            if (nRet != 0)
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->CommandEX_Addr return "+nRet);
                }
                return nRet;
            }

            if (RecvBuf[6] != SendBuf[5])
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo)->RecvBuf[6] != SendBuf[5] return "+ERR);
                }
                return ERR;
            }
            if (RecvBuf[5] == 'N' && RecvBuf[8] == 0x00)
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter");
                }
                return Bad_Parameter;
            }
            if (RecvBuf[5] != 'P')
            {
                if(Debug){
                    LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return "+RecvBuf[8]);
                }
                return RecvBuf[8];
            }
            return OK;
        }
        else
        {
            if(Debug){
                LogUtiltemp1.i(TAG1, "K720_ULGetCardID("+MacAddr+", CardID, RecordInfo) return Bad_Parameter");
            }
            return Bad_Parameter;
        }
    }
}
