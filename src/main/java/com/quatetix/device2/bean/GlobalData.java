package com.quatetix.device2.bean;

import java.util.logging.Logger;

/**
 * 全局数据
 */
public class GlobalData {
	/**
	 * 日志记录
	 */
	public static final Logger log = Logger.getLogger("com.quatetix");
}
