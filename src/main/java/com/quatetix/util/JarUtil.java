/*
 * Computes once, in the constructor, the directory of a class's code source: a JAR's parent
 * folder, a class folder itself, or "." if the lookup throws.
 */
package com.quatetix.util;

import java.io.File;

/**
 * 获取类所在JAR包（或类目录）的路径
 */
public class JarUtil {
	private String jarPath = null;

	/**
	 * 构造函数
	 * 
	 * @param clazz 定位用的类
	 */
	public JarUtil(Class<?> clazz) {
		try {
			File file = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
			jarPath = file.isFile() ? file.getParent() : file.getPath();
		} catch (Exception e) {
			jarPath = ".";
		}
	}

	/**
	 * @return JAR包所在目录
	 */
	public String getJarPath() {
		return jarPath;
	}
}
