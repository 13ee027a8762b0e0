package com.quatetix.util;

/**
 * 字节数组工具类，整数按4字节小端序编码（与ConvertUtil一致）
 */
public class Bytes {

	/**
	 * 整数转换为4字节小端序字节数组
	 * 
	 * @param value 整数
	 * @return 字节数组
	 */
	public static byte[] int2bytes(int value) {
		// Delegates to ConvertUtil, so the byte order always matches the order bytes2int reads
		// back.
		return ConvertUtil.IntToByte(value);
	}

	/**
	 * 从字节数组开头读取整数
	 * 
	 * @param bytes 字节数组
	 * @return 整数
	 */
	public static int bytes2int(byte[] bytes) {
		return bytes2int(bytes, 0);
	}

	/**
	 * 从字节数组指定位置读取整数
	 * 
	 * @param bytes 字节数组
	 * @param off 起始位置
	 * @return 整数
	 */
	public static int bytes2int(byte[] bytes, int off) {
		// Copies exactly four bytes from off. If fewer than four remain, System.arraycopy throws
		// IndexOutOfBoundsException.
		return ConvertUtil.ByteToInt(subbytes(bytes, off, 4));
	}

	/**
	 * 截取子数组
	 * 
	 * @param bytes 字节数组
	 * @param off 起始位置
	 * @param len 长度
	 * @return 子数组
	 */
	public static byte[] subbytes(byte[] bytes, int off, int len) {
		// A negative len fails here, before anything is copied.
		byte[] result = new byte[len];
		System.arraycopy(bytes, off, result, 0, len);
		return result;
	}
}
