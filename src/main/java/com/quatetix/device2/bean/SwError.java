/*
 * Defines device status codes and maps each to a readable message used in exception texts.
 */
package com.quatetix.device2.bean;

/**
 * 设备错误码（GM/T 0018）
 */
public class SwError {
	public static final int SDR_OK = 0;
	public static final int SDR_UNKNOWERR = 0x01000001;
	public static final int SDR_NOTSUPPORT = 0x01000002;
	public static final int SDR_PARDENY = 0x01000007;
	public static final int SDR_KEYNOTEXIST = 0x01000008;

	/**
	 * 获得错误码对应的错误描述
	 * 
	 * @param code 错误码
	 * @return 错误描述
	 */
	public static String toErrorInfo(int code) {
		switch (code) {
			case SDR_OK: return "SDR_OK: 成功";
			case SDR_UNKNOWERR: return "SDR_UNKNOWERR: 未知错误";
			case SDR_NOTSUPPORT: return "SDR_NOTSUPPORT: 不支持的接口调用";
			case SDR_PARDENY: return "SDR_PARDENY: 权限不满足";
			case SDR_KEYNOTEXIST: return "SDR_KEYNOTEXIST: 密钥不存在";
			// Codes without an entry are shown as eight uppercase hex digits, so 255 becomes
			// 0x000000FF.
			default: return "错误码: 0x" + String.format("%08X", code);
		}
	}
}
