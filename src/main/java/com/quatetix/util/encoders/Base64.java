package com.quatetix.util.encoders;

/**
 * Base64编码，使用BouncyCastle的实现（encode、decode等静态方法）
 */
public class Base64 extends org.bouncycastle.util.encoders.Base64 {
}
