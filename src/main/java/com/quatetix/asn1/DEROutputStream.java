/*
 * Writes DER tag-length-value items to a wrapped stream, with an option to write the tag and
 * content without a length.
 */
package com.quatetix.asn1;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * DER编码输出流
 */
public class DEROutputStream extends FilterOutputStream {

	public DEROutputStream(OutputStream os) {
		super(os);
	}

	/**
	 * 写入标签、长度和内容
	 */
	void writeEncoded(int tag, byte[] bytes) throws IOException {
		writeEncoded(tag, bytes, true);
	}

	/**
	 * 写入标签、长度（encodeLength为false时省略）和内容
	 */
	void writeEncoded(int tag, byte[] bytes, boolean encodeLength) throws IOException {
		write(tag);
		if (encodeLength) {
			writeLength(bytes.length);
		}
		write(bytes);
	}

	private void writeLength(int length) throws IOException {
		// Lengths below 128 use the short form; longer ones write 0x80 OR the byte count, then the
		// length big-endian, so 300 gives 0x82 0x01 0x2C and 128 gives 0x81 0x80.
		if (length < 128) {
			write(length);
			return;
		}
		int size = 1;
		for (int val = length; (val >>>= 8) != 0; ) {
			size++;
		}
		write(0x80 | size);
		for (int i = (size - 1) * 8; i >= 0; i -= 8) {
			write(length >> i);
		}
	}
}
