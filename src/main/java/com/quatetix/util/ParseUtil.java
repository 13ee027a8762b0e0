/*
 * Reads the first 12 bytes of a response packet as three little-endian ints through
 * ConvertUtil.ByteToInt. A shorter packet gives null.
 */
package com.quatetix.util;

//数据包头解析类
public class ParseUtil {

//返回三个数字	
	public static int[] parseResponseHeader(byte[] packet) {
		if (packet.length < 12)
			return null;

		int[] nums = new int[3];
		byte[] temp = new byte[4];
		 
		for (int j = 0,index = 0; j < 3; j++) {
			for (int i = 0; i < 4; i++,index++) {
				temp[i] = packet[index];
			}
			nums[j] = ConvertUtil.ByteToInt(temp);
		}
		 
		return nums;

	}

}
