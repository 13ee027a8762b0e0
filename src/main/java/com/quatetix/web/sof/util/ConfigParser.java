/*
 * Loads one application's settings from sofconfig.xml, which ConfigFileUtil locates on the class
 * path. The constructor does all the work. It parses the whole file and scans every app element at
 * any depth. It fills an APPConfig from the first element whose name attribute matches. It throws
 * IOException when the file or the application is absent, so getAppConfig returns a filled object
 * after any successful construction.
 */
package com.quatetix.web.sof.util;

import com.quatetix.svs.util.ConfigFileUtil;
import com.quatetix.web.sof.bean.APPConfig;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 从类路径中的sofconfig.xml读取应用配置
 */
public class ConfigParser {
	private static final String CONFIG_NAME = "sofconfig.xml";

	private APPConfig appConfig = null;

	/**
	 * 解析指定应用的配置
	 * 
	 * @param appName
	 *            应用名称
	 * @throws IOException
	 *             配置文件或应用不存在
	 */
	public ConfigParser(String appName) throws ParserConfigurationException, SAXException, IOException {
		String path = ConfigFileUtil.getPath(ConfigParser.class, CONFIG_NAME);
		if (path == null) {
			throw new IOException("类路径中没有" + CONFIG_NAME);
		}
		NodeList apps = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
				.getElementsByTagName("app");
		for (int i = 0; i < apps.getLength(); i++) {
			Element app = (Element) apps.item(i);
			if (app.getAttribute("name").equals(appName)) {
				appConfig = new APPConfig();
				appConfig.setAppName(appName);
				appConfig.setKeyLable(getText(app, "keyLable"));
				// A missing signKeyType child yields "" from getText, and parseInt then throws
				// NumberFormatException. A missing verifyCRL child simply reads as false.
				appConfig.setSignKeyType(Integer.parseInt(getText(app, "signKeyType")));
				appConfig.setVerifyCRL(Boolean.parseBoolean(getText(app, "verifyCRL")));
				return;
			}
		}
		throw new IOException(CONFIG_NAME + "中没有应用" + appName);
	}

	// 读取子元素的文本
	private static String getText(Element app, String tag) {
		NodeList nodes = app.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	public APPConfig getAppConfig() {
		return appConfig;
	}
}
