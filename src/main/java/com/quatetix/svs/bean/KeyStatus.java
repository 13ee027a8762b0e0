/*
 * Defines the shared key-pair status holder: parallel arrays of key labels, signing-key values and
 * encryption-key values, indexed by slot and left null until a subclass's decode fills them. The
 * limits below size those arrays and each label field.
 */
package com.quatetix.svs.bean;

/**
 * 密钥对状况
 *
 */
public class KeyStatus {

    public static final int MAX_KEY_LABEL_LENGTH = 128;//最大密钥标签长度
    public static final int MAX_KEY_PAIR_SM2_COUNT = 50;//最大sm2密钥对个数
    public static final int MAX_KEY_PAIR_RSA_COUNT = 20;//最大rsa密钥对个数
	
	/**
	 * 密钥标签
	 */
    protected String[] keyLabel = null;
    
    /**
     * 签名密钥
     */
    protected int[] keySign = null;

    /**
     * 加密密钥
     */
    protected int[] keyEnc = null;

    
    public String[] getKeyLabel() {
		return keyLabel;
	}

	public int[] getKeySign() {
		return keySign;
	}

	public int[] getKeyEnc() {
		return keyEnc;
	}
}
