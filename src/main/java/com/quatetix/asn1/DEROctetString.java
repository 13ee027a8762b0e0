package com.quatetix.asn1;

import java.io.IOException;

/**
 * 字节数组封装
 */
public class DEROctetString extends ASN1OctetString {
    /**
     * 是否需要编码长度，默认为true(需要编码）
     */
    private boolean isEncodeLength = true;

    /**
     * 字节数组.
     * 
     * @param string 字符串
     */
    public DEROctetString(byte[] string) {
        super(string);
    }
    
    /**
     * 字节数组.
     * 
     * @param string 字符串
     * @param isEncodeLength 是否编码长度
     */
    public DEROctetString(byte[] string, boolean isEncodeLength) {
        super(string);
        this.isEncodeLength = isEncodeLength; 
    }
    
    /**
     * 编码数组（用来编码任何支持的对象）
     * 
     * @param obj 要编码的对象
     */
    public DEROctetString(DEREncodable obj) {
        super(obj);
    }

    /**
     * Tag 4 is the universal OCTET STRING tag; isEncodeLength is passed through so the length
     * octets can be left out.
     */
    void encode(DEROutputStream out) throws IOException {
        // 4: OCTET STRING 标签
        out.writeEncoded(4, this.string, isEncodeLength);
    }

    /**
     * The static form takes no length flag, so it never depends on an instance's setting.
     */
    static void encode(DEROutputStream derOut, byte[] bytes)
            throws IOException {
        derOut.writeEncoded(4, bytes);
    }
}
