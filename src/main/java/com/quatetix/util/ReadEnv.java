package com.quatetix.util;

/**
 * 读取系统环境变量
 */
public class ReadEnv {

	/**
	 * 获取环境变量的值
	 * 
	 * @param name 环境变量名
	 * @return 值，未设置时返回null
	 */
	public static String getValue(String name) {
		// The environment is read on every call; nothing is cached here.
		return System.getenv(name);
	}
}
