/*
 * Collects everything written in an in-memory buffer and produces Base64 text only when
 * toBase64String is called.
 */
package com.fenrelio.speedx.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Base64EncodingStream extends OutputStream
{
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
	@Override
	public void close() throws IOException
	{
		buffer.close();
	}
	
	@Override
	public void flush() throws IOException
	{
		buffer.flush();
	}
	
	@Override
	public void write(byte[] b, int off, int len)
	{
		buffer.write(b, off, len);
	}
	
	@Override
	public void write(int b)
	{
		buffer.write(b);
	}
	
	@Override
	public void write(byte[] b) throws IOException
	{
		buffer.write(b);
	}
	
	/**
	 * Each call encodes every byte written so far, so it can be called more than once.
	 */
	public String toBase64String()
	{
		return(Base64.encode(buffer.toByteArray()));
	}
}
