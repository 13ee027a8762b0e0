package com.quatetix.device2.util;

/**
 * 字符串封装类
 * 
 */
public class StringEx {
	private String str = null;

	/**
	 * 构造函数
	 * 
	 * @param str
	 *            源字符串
	 */
	public StringEx(String str) {
		// Stored lowercased with the default locale, so startsWith and contains only match
		// lowercase arguments. A null str throws here.
		this.str = str.toLowerCase();
	}

	/**
	 * 获得字串
	 * 
	 * @param beginIndex
	 *            开始位置索引
	 * @return 从索引所指位置到末尾的字串
	 */
	public StringEx substring(int beginIndex) {
		return new StringEx(str.substring(beginIndex));
	}

	/**
	 * 判断是否以指定字串为前缀
	 * 
	 * @param prefix
	 *            指定字符串
	 * @return true: 源字符串以指定字符串作为前缀 false: 源字符串不以指定字符串作为前缀
	 */
	public boolean startsWith(String prefix) {
		return str.startsWith(prefix);
	}

	/**
	 * 判断是否包括指定字符串
	 * 
	 * @param s
	 *            指定字符串
	 * @return true: 源字符串包括指定字符串 false: 源字符串不包括指定字符串
	 */
	public boolean contains(String s) {
		// An empty s returns true, even when str is empty.
		if (s.length() > str.length()) {
			return false;
		}

		int len = str.length() - s.length();
		boolean flag = true;
		// Tries each start position 0..len inclusive. For "abcd" and "cd", len is 2 and the match
		// is found at i=2.
		for (int i = 0; i < len + 1; i++) {
			flag = true;
			for (int j = 0; j < s.length(); j++) {
				if (str.charAt(i + j) != s.charAt(j)) {
					flag = false;
					break;
				}
			}

			if (flag)
				return flag;
		}

		return flag;
	}

	/**
	 * 返回源字符串
	 */
	public String toString() {
		return str;
	}
}
