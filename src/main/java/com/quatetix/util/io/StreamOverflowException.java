package com.quatetix.util.io;

import java.io.IOException;

/**
 * Exception thrown if a stream contains more data than expected.
 */

public class StreamOverflowException extends IOException {

	/**
	 * s becomes the message returned by getMessage.
	 */
	public StreamOverflowException(String s) {
		super(s);
	}
}
