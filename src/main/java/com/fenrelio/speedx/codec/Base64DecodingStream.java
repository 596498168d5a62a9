/*
 * Exposes the bytes of a Base64 string as an InputStream. The whole string is decoded once, in the
 * constructor, into an in-memory ByteArrayInputStream, and every read, skip, mark and reset call
 * is passed straight to it.
 */
package com.fenrelio.speedx.codec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Base64DecodingStream extends InputStream
{
	private ByteArrayInputStream buffer;
	
	public Base64DecodingStream(String encoded)
	{
		buffer = new ByteArrayInputStream(Base64.decode(encoded));
	}
	
	@Override
	public int available()
	{
		return(buffer.available());
	}
	
	@Override
	public void close() throws IOException
	{
		buffer.close();
	}
	
	@Override
	public void mark(int readlimit)
	{
		buffer.mark(readlimit);
	}
	
	@Override
	public boolean markSupported()
	{
		// Marks work because the in-memory stream supports them; reset returns to the last mark or
		// to the start.
		return(buffer.markSupported());
	}
	
	@Override
	public synchronized void reset()
	{
		buffer.reset();
	}
	
	@Override
	public long skip(long n)
	{
		return(buffer.skip(n));
	}

	@Override
	public int read()
	{
		return(buffer.read());
	}
	
	@Override
	public int read(byte[] b, int off, int len)
	{
		return(buffer.read(b, off, len));
	}

	@Override
	public int read(byte[] b) throws IOException
	{
		return(buffer.read(b));
	}
}
