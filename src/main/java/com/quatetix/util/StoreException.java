/*
 * Checked exception for failed storage queries, carrying a message and a cause.
 */
package com.quatetix.util;

/**
 * 存储查询异常
 */
public class StoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public StoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
