/*
 * Maps a numeric hash id to a new Digest implementation. The ids are single bit values: 1, 2, 4,
 * 8, 16, 32 and 128. Each call builds a fresh object, so callers never share digest state. Any
 * other id, including 0 or a combination such as 3, throws CryptoException instead of returning
 * null.
 */
package com.quatetix.device2;

import com.quatetix.device2.crypto.CryptoException;
import com.quatetix.device2.digests.MD5Digest;
import com.quatetix.device2.digests.SHA1Digest;
import com.quatetix.device2.digests.SHA224Digest;
import com.quatetix.device2.digests.SHA256Digest;
import com.quatetix.device2.digests.SHA384Digest;
import com.quatetix.device2.digests.SHA512Digest;
import com.quatetix.device2.digests.SM3Digest;

/**
 * Hash工厂类,用于在软算法中生成hash算法
 */

public class HashFactory {

	/**
	 * 获取指定hash算法的实例
	 * 
	 * @param hashId hash算法ID
	 * 1 SM3杂凑算法
	 * 2 SHA1杂凑算法
	 * 4 SHA256杂凑算法
	 * 8 SHA512杂凑算法
	 * 16 SHA384杂凑算法
	 * 32 SHA224杂凑算法
	 * 128 MD5杂凑算法
	 * @return hash算法对象
	 * @throws CryptoException 算法框架异常
	 */
	public static Digest getInstance(int hashId) throws CryptoException {
		Digest result = null;
		switch (hashId) {
			case 1: result = new SM3Digest(); break;
			case 2: result = new SHA1Digest(); break;
			case 4: result = new SHA256Digest(); break;
			case 8: result = new SHA512Digest(); break;
			case 16: result = new SHA384Digest(); break;
			case 32: result = new SHA224Digest(); break;
			case 128: result = new MD5Digest(); break;	  
			// Unlisted ids end here, so the method never returns null.
			default: throw new CryptoException("hash算法不支持.");
		}
		return result;
	}
	
}
