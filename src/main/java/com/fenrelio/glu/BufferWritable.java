/*
 * Lets an object write itself into an NIO buffer and report its size.
 */
package com.fenrelio.glu;

import java.nio.Buffer;

public interface BufferWritable {

	public void put (Buffer buffer);

	public int size ();
}
