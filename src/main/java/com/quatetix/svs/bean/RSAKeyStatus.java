/*
 * Turns a fixed-layout status buffer for 20 RSA slots into the inherited arrays, then renders them
 * as a text table. decode must run before toString, because toString reads keySign.length and the
 * arrays stay null until decode assigns them.
 */
package com.quatetix.svs.bean;

import com.quatetix.util.Bytes;

/**
 *RSA密钥对状况
 *
 */
public class RSAKeyStatus extends KeyStatus {

    public void decode(byte[] data) {
        int dataOff = 0;
        byte [] tempBytes;
        // Label lengths are all read first, because the label fields come after every length in
        // the buffer. The full layout is 20×4 length bytes, then 20×128 label bytes, then 20×4
        // sign and 20×4 enc bytes, 2800 bytes in all.
        int[] keyLabelLen = new int[MAX_KEY_PAIR_RSA_COUNT];
        keyLabel = new String[MAX_KEY_PAIR_RSA_COUNT];
        keySign = new int[MAX_KEY_PAIR_RSA_COUNT];
        keyEnc = new int[MAX_KEY_PAIR_RSA_COUNT];
        //读取标签长度
        for (int i = 0; i < MAX_KEY_PAIR_RSA_COUNT; i++) {
        	keyLabelLen[i] = Bytes.bytes2int(data, dataOff);
            dataOff = dataOff + 4;
        }
      //读取密钥标签
        for (int i = 0; i < MAX_KEY_PAIR_RSA_COUNT; i++) {
            tempBytes = Bytes.subbytes(data, dataOff, keyLabelLen[i]);
            // The offset always moves by the full 128-byte field, whatever the label's real
            // length. A 5-byte label at offset 80 uses bytes 80–84, and the next label still
            // starts at 208.
            dataOff = dataOff + MAX_KEY_LABEL_LENGTH;
            // Decoded with the platform default charset.
            keyLabel[i] = new String(tempBytes);
        }
        //读入签名密钥
        for (int i = 0; i < MAX_KEY_PAIR_RSA_COUNT; i++) {
            keySign[i] = Bytes.bytes2int(data, dataOff);
            dataOff = dataOff + 4;
        }
        //读入加密密钥
        for (int i = 0; i < MAX_KEY_PAIR_RSA_COUNT; i++) {
        	keyEnc[i] = Bytes.bytes2int(data, dataOff);
            dataOff = dataOff + 4;
        }
    }
    
    public String toString() {
        StringBuffer sb=new StringBuffer();
    	String sp=System.getProperty("line.separator");
    	sb.append("    |    签名密钥    |    加密密钥    |    密钥标签  ").append(sp);
    	sb.append("____|_____________|_____________|_____________________________").append(sp);
    	// Only slots with a positive signing value get a row. The two inner tests exclude each
    	// other, so each slot yields at most one row.
    	for (int i = 0; i < keySign.length; i++) {
    		if(keySign[i]>0){
				if(keySign[i]>0&&keyEnc[i]>0){
					// Slot numbers below 10 get a leading zero, so slot 3 prints as "03" and slot
					// 12 as "12".
					sb.append(" ").append(i < 10 ? "0" + i : i).append(" |    ").append(keySign[i]).append("     |    ")
					.append(keyEnc[i]).append("     |    ").append(keyLabel[i]).append(sp);
				}
				// A missing encryption key, meaning a value of zero or less, is shown as "----".
				if(keySign[i]>0&&keyEnc[i]<=0){
					sb.append(" ").append(i < 10 ? "0" + i : i).append(" |    ").append(keySign[i])
					.append("     |    ----     |    ").append(keyLabel[i]).append(sp);
				}
    		}
        }
		return sb.toString();
    }
}
