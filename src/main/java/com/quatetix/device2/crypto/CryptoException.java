/*
 * Checked exception that carries only a message text.
 */
package com.quatetix.device2.crypto;

/**
 * 密码算法异常
 */
public class CryptoException extends Exception {
	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}
}
