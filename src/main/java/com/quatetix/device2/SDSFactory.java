/*
 * Three int codes, 0 to 2, naming SOFT, CARD and HSMM devices.
 */
package com.quatetix.device2;

/**
 * 加解密设备类型常量.
 */
public class SDSFactory {
	public static final int SOFT = 0;
	public static final int CARD = 1;
	public static final int HSMM = 2;
}
