/*
 * Resolves a class-path resource to a file-system path, or returns null when it is not a plain
 * file.
 */
package com.quatetix.svs.util;

import java.io.File;
import java.net.URL;

/**
 * 在类路径中查找配置文件
 */
public class ConfigFileUtil {

	/**
	 * 获得类路径中配置文件的路径
	 * 
	 * @param clazz
	 *            用于定位类路径的类
	 * @param fileName
	 *            配置文件名
	 * @return 文件路径，没找到时返回null
	 */
	public static String getPath(Class<?> clazz, String fileName) {
		URL url = clazz.getClassLoader().getResource(fileName);
		// Resources packed in a JAR have the jar protocol and cannot become a File, so they also
		// give null.
		if (url == null || !"file".equals(url.getProtocol())) {
			return null;
		}
		try {
			return new File(url.toURI()).getPath();
		} catch (Exception e) {
			return null;
		}
	}
}
