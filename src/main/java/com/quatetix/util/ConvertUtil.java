/*
 * Static helpers for byte-level packet work: little-endian int conversion, char/byte casts that
 * keep only the low 8 bits, key index mapping, fixed-width BigInteger output, and zero padding or
 * stripping.
 */
package com.quatetix.util;

import java.math.BigInteger;
import java.util.Arrays;

public class ConvertUtil {

	/**
	 * Little-endian, so 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
	 */
	public static byte[] IntToByte(int aInt) {
		byte[] aByte = new byte[4];
		aByte[0] = (byte) (0xFF & (aInt >> 0));
		aByte[1] = (byte) (0xFF & (aInt >> 8));
		aByte[2] = (byte) (0xFF & (aInt >> 16));
		aByte[3] = (byte) (0xFF & (aInt >> 24));
		return aByte;
	}

	/**
	 * Needs four bytes of room from off. It fills the array it was given and returns that same
	 * array.
	 */
	public static byte[] IntToByte(int aInt, byte[] aByte, int off) {
		aByte[off] = (byte) (0xFF & (aInt >> 0));
		aByte[off + 1] = (byte) (0xFF & (aInt >> 8));
		aByte[off + 2] = (byte) (0xFF & (aInt >> 16));
		aByte[off + 3] = (byte) (0xFF & (aInt >> 24));
		return aByte;
	}

	public static byte CharToByte(char aChar) {
		return (byte) aChar;
	}

	public static byte[] CharToByte(char[] aCharArray) {
		
		int len = aCharArray.length;
		byte[] aByteArray = new byte[len];
		for (int index = 0; index < len; index++) {
			aByteArray[index] = (byte) aCharArray[index];
		}

		return aByteArray;
	}

	public static byte[] StringToByte(String aString)
	{
		int len = aString.length();
		byte[] aByteArray = new byte[len];
		for (int index = 0; index < len; index++) {
			// Each char is cut to its low byte, so U+4E2D becomes 0x2D.
			aByteArray[index] = (byte) aString.charAt(index);
		}
		
		return aByteArray;
	}

	public static int ByteToInt(byte[] aByte) {
		int sum = 0;
		// The 0xFF mask stops sign extension. {0x78, 0x56, 0x34, 0x12} gives 0x12345678, which is
		// the inverse of IntToByte. Only the first four bytes are read.
		sum |= ((0xFF & aByte[0]) << 0);
		sum |= ((0xFF & aByte[1]) << 8);
		sum |= ((0xFF & aByte[2]) << 16);
		sum |= ((0xFF & aByte[3]) << 24);
		return sum;
	}

	public static String ByteToString(byte[] aByteArray) {
		StringBuffer aSB = new StringBuffer();

		for (int index = 0; index < aByteArray.length; index++)
		{
			// A negative byte sign-extends, so 0x80 becomes U+FF80, not U+0080.
			aSB.append((char) aByteArray[index]);
		}

		return aSB.toString();
	}

	public static char ByteToChar(byte aByte) {

		return (char) aByte;
	}

	public static char[] ByteToChar(byte[] aByteArray) {

		int len = aByteArray.length;
		char[] aCharArray = new char[len];
		for (int index = 0; index < len; index++) {
			aCharArray[index] = (char) aByteArray[index];
		}

		return aCharArray;
	}

	public static int TransKeyIndex(int keyIndex, int keyUsage) {
		int internalKeyIndex = 0;
		// For usage 66048 the result is twice the index, otherwise twice minus one. Index 3 gives
		// 6 or 5.
		if (keyUsage == 66048){
			internalKeyIndex = keyIndex << 1;
		} else
		{
			internalKeyIndex = (keyIndex << 1) - 1;
		}
		return internalKeyIndex;
	}
	public static byte[] toNBytes(BigInteger bigNum,int n) {
		byte[] tmp = bigNum.toByteArray();
		// toByteArray can add a leading 0x00 sign byte. For n=32, a 33-byte array starting with 0
		// loses that byte. A 30-byte array gets two zero bytes in front, and arrays longer than n
		// come back unchanged.
		if(tmp.length==n+1&&tmp[0]==0){
			tmp=Arrays.copyOfRange(tmp,1,tmp.length);
		}
		if(tmp.length>=n){
			return tmp;
		}
		byte[] val=new byte[n];
		Arrays.fill(val, (byte)0);
		System.arraycopy(tmp,0,val, n-tmp.length,tmp.length);
		return val;
	}

	public static byte[] addZero(byte[] val)
	{
		byte[] tmp = new byte[val.length + 1];
		tmp[0] = 0;
		System.arraycopy(val,0,tmp,1,val.length);
		return tmp;
	}

	public static byte[] delZero(byte[] val) {
		int i=0;
		for ( i = 0; i < val.length; i++) {
			if(val[i] != 0x00){
				break;
			}
		}
		// An empty or all-zero array gives null. {0, 0, 5, 0} gives {5, 0}.
		if(i==val.length){
			return null;
		}
			byte[] tmp = new byte[val.length - i];
			System.arraycopy(val, i, tmp, 0, tmp.length);
			return tmp;

	}

	public static byte[] padd(byte[] val, int num, int n) {
		// Only a longer array is returned as is. An equal-length one is still copied. {1, 2} with
		// num 0xFF and n 4 gives {0xFF, 0xFF, 1, 2}.
		if (val.length > n) {
			return val;
		}
		byte[] tmp = new byte[n];
		Arrays.fill(tmp, (byte) num);
		System.arraycopy(val, 0, tmp, n - val.length, val.length);
		return tmp;
	}
}
