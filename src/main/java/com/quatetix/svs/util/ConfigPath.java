/*
 * Finds the swsvs.ini config file by trying four places in order. These are the system32 folder
 * under the windir variable, a path from ConfigFileUtil, the working directory, and the JAR's
 * directory. The first that exists is stored in the static configFilePath and returned. If none
 * exists the result is null, and configFilePath keeps its earlier value.
 */
package com.quatetix.svs.util;

import com.quatetix.util.JarUtil;
import com.quatetix.util.ReadEnv;

import java.io.File;

public class ConfigPath {
	private final static String DEFAULT_PATH = "c:\\windows";
	private final static String CONFIG_NAME = "swsvs.ini";
	public static String configFilePath = null;

	public static String findCoinfigFilePath() {
		String windir = ReadEnv.getValue("windir");
		String systemPath = "";
		if (windir == null) {
			// If windir is unset, this gives "c:\windows\system32\swsvs.ini".
			systemPath = DEFAULT_PATH + "\\system32\\" + CONFIG_NAME;
		} else {
			systemPath = windir + "\\system32\\" + CONFIG_NAME;
		}

		if (new File(systemPath).exists()) {
			System.out.println("在系统目录下找到配置文件");
			configFilePath = systemPath;
			return systemPath;
		}

		//私有路径
		String path = ConfigFileUtil.getPath(ConfigPath.class, CONFIG_NAME);
		// A null path from ConfigFileUtil skips straight to the working-directory check.
		if (path != null) {
			if (new File(path).exists()) {
				System.out.println("在项目根目录中找到配置文件");
				configFilePath = path;
				return path;
			}
		}
		
		//默认路径
		path="./" + CONFIG_NAME;
		if (new File(path).exists()) {
			System.out.println("在当前目录下找到配置文件");
			configFilePath = path;
			return path;
		}
		
		// JAR包目录确定
		JarUtil util = new JarUtil(JarUtil.class);
		path = util.getJarPath() + "/" + CONFIG_NAME;
		if (new File(path).exists()) {
			System.out.println("在JAR包目录下找到配置文件");
			configFilePath = path;
			return path;
		}
		
		return null;
	}
	
	

}
