package com.quatetix.web.sof.bean;

/**
 * 对应用的配置资源的封装
 */
public class APPConfig {
    private String appName;// 应用名

    private String keyType;// 密钥类型

    /**
     * SOF_SignData passes this to sm2Sign as the key label.
     */
    private String keyLable;// 签名时使用的密钥标识

    /**
     * Unset int fields default to 0.
     */
    private int signKeyType;// 签名密钥类型

    private int encKeyType;// 加密密钥类型

    private byte[] spcContent;

    /**
     * Defaults to false, so CRL checking is off unless set.
     */
    private boolean verifyCRL;// 验证证书时是否验证CRL

    /**
     * @return 应用名
     */
    public String getAppName() {
        return this.appName;
    }

    /**
     * @return 密钥类型
     */
    public String getKeyType() {
        return this.keyType;
    }

    /**
     * @return 签名时使用的密钥标识
     */
    public String getKeyLable() {
        return this.keyLable;
    }

    /**
     * @return 签名密钥类型
     */
    public int getSignKeyType() {
        return this.signKeyType;
    }

    /**
     * @return 加密密钥类型
     */
    public int getEncKeyType() {
        return this.encKeyType;
    }

    /**
     * Returns the stored array itself, not a copy. Changes made through it alter this config,
     * which SOFSVS may cache and share.
     */
    public byte[] getSpcContent() {
        return this.spcContent;
    }

    /**
     * @return 验证证书时是否验证CRL
     */
    public boolean isVerifyCRL() {
        return this.verifyCRL;
    }

    /**
     * @param appName
     *            the appName to set
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * @param keyType
     *            the keyType to set
     */
    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    /**
     * @param keyLable
     *            签名时使用的密钥标识
     */
    public void setKeyLable(String keyLable) {
        this.keyLable = keyLable;
    }

    /**
     * @param signKeyType
     *            签名密钥类型
     */
    public void setSignKeyType(int signKeyType) {
        this.signKeyType = signKeyType;
    }

    /**
     * @param encKeyType
     *            加密密钥类型
     */
    public void setEncKeyType(int encKeyType) {
        this.encKeyType = encKeyType;
    }

    /**
     * @param spcContent
     *            the spcContent to set
     */
    public void setSpcContent(byte[] spcContent) {
        // Stores the caller's array without copying.
        this.spcContent = spcContent;
    }

    /**
     * @param verfiyCRL
     *            验证证书时是否验证CRL
     */
    public void setVerifyCRL(boolean verfiyCRL) {
        this.verifyCRL = verfiyCRL;
    }

}
