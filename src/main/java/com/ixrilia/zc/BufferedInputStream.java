package com.ixrilia.zc;

import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered input stream.
 */
final class BufferedInputStream extends InputStream {
	/** Default buffer size. */
	public static final int DEFAULT_BUFFER_SIZE = 500;

	/** Underlying stream. */
	private InputStream in;

	/** Buffer. */
	private byte buffer[] = null;

	/** Number of valid bytes in the buffer. */
	private int numBytes = 0;

	/** Index of next byte of data to be read. */
	private int nextByteIdx = 0;

	/**
	 * Constructs a new buffered input stream.
	 *
	 * @param in
	 *                   underlying stream
	 * @param size
	 *                   buffer size
	 */
	BufferedInputStream(InputStream in, int size) {
		if (in == null) {
			throw new NullPointerException();
		}
		// A positive size keeps the buffer non-empty, so the underlying read blocks until it has
		// at least one byte or reaches end of stream.
		if (size <= 0) {
			throw new IllegalArgumentException();
		}
		this.in = in;
		buffer = new byte[size];
	}

	/**
	 * Constructs a new buffered input stream. Buffer size will be DEFAULT_BUFFER_SIZE.
	 *
	 * @param in
	 *                   underlying stream
	 */
	BufferedInputStream(InputStream in) {
		this(in, DEFAULT_BUFFER_SIZE);
	}

	public final int read() throws IOException {
		// Checks if there is any byte in the buffer.
		if (nextByteIdx >= numBytes) {
			// The buffer is emtpy. So we read a new buffer.
			int numBytes = in.read(buffer);
			if (numBytes == -1) {
				// Nothing more to read.
				return -1;
			}
			else {
				// We read a new buffer.
				nextByteIdx = 0;
				// The local numBytes shadows the field, so the field is assigned explicitly here.
				this.numBytes = numBytes;
			}
		}
		// Returns next available byte.
		return buffer[nextByteIdx++] & 0xFF;
	}

	public final int available() throws IOException {
		// Counts bytes still waiting in the buffer plus what the underlying stream reports.
		return numBytes - nextByteIdx + in.available();
	}

	/**
	 * Always skips nothing and reports 0, so callers must read bytes to advance.
	 */
	public final long skip(long n) {
		// We do not bother to read entire next buffer and
		//  skip "offset" bytes.
		// Instead, we return 0.
		return 0;
	}

	public final void close() throws IOException {
		in.close();
	}
}
