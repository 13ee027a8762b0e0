/*
 * Creates the single SVSCrypto shared by the process. The first successful call loads a Profile
 * from a file or from arguments, initializes the HSMPool with its pool size, server, connect
 * timeout and service timeout, then stores a CryptoImpl. Later calls through either entry point
 * return that same instance and ignore their arguments.
 */
package com.quatetix.svs;

import com.quatetix.device2.bean.GlobalData;
import com.quatetix.device2.bean.config.Profile;
import com.quatetix.device2.socket.HSMPool;
import com.quatetix.svs.util.ConfigPath;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 加密机设备连接池管理工厂。
 * 
 */
public class SVSFactory {
	// 日志记录
	private static Logger logger = GlobalData.log;
	// 加密机连接对象
	private static SVSCrypto instance = null;

	/**
	 * 获得加密机加密运算连接对象。
	 * 
	 * @param socketPropertiesPath
	 *            加密机配置文件路径。
	 * @return 加密机加密运算连接对象。
	 * @throws SVSException
	 *             SVSException - 加密机连接创建时的初始化异常。
	 */
	public static SVSCrypto getInstance(String socketPropertiesPath) throws SVSException {
		// The outer test skips the lock once an instance exists. The second test inside the lock
		// stops two threads that both saw null from initializing the pool twice.
		if (instance == null) {
			synchronized (SVSFactory.class) {
				if (instance == null) {
					try {
						// 配置文件路径，未指定时自动查找
						String profilePath = (socketPropertiesPath == null) ? ConfigPath.findCoinfigFilePath() : socketPropertiesPath;
						// Reached when no path is given and ConfigPath finds none. The throw is
						// caught below and rewrapped with the initialization message.
						if (profilePath == null) {
							throw new SVSException("配置文件没找到");
						}

						Profile profile = new Profile();
						profile.loadConfig(profilePath);

						HSMPool pool = HSMPool.getPool();
						pool.initialize(profile.getConnectPoolSize(), profile.getServer(), profile.getConnectTimeout(),
								profile.getServiceTimeout());

						// instance is assigned only after the pool is initialized. If anything
						// throws, it stays null, so the next call tries again.
						instance = new CryptoImpl();
					} catch (Exception e) {
						logger.log(Level.SEVERE, "签名验证服务器初始化连接失败: " + e.getMessage(), e);
						throw new SVSException("签名验证服务器初始化连接失败: " + e.getMessage(), e);
					}
				}
			}
		}

		return instance;
	}

	/**
	 * 获得加密机加密运算连接对象。本方法使用默认的加密机配置文件。
	 * 
	 * @return 加密机加密运算连接对象。
	 * @throws SVSException
	 *             SVSException - 加密机连接创建时的初始化异常。
	 */
	public static SVSCrypto getInstance() throws SVSException {
		return getInstance(null);
	}

	/**
	 * 根据参数初始化连接池并获得加密机加密运算连接对象
	 * 
	 * @param args
	 * @return
	 * @throws SVSException
	 */
	public static SVSCrypto getInstanceFromParas(String[] args) throws SVSException {
		if (instance == null) {
			synchronized (SVSFactory.class) {
				if (instance == null) {
					try {
						Profile profile = new Profile();
						profile.loadConfigFromParas(args);

						HSMPool pool = HSMPool.getPool();
						pool.initialize(profile.getConnectPoolSize(), profile.getServer(), profile.getConnectTimeout(),
								profile.getServiceTimeout());

						instance = new CryptoImpl();
					} catch (Exception e) {
						logger.log(Level.SEVERE, "签名验证服务器初始化连接失败: " + e.getMessage(), e);
						throw new SVSException("签名验证服务器初始化连接失败: " + e.getMessage(), e);
					}
				}
			}
		}

		return instance;
	}
}
