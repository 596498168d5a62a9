package com.ixrilia.zc;

import java.io.IOException;

/**
 * Represents a connection to a Ixrilia controller. This connection may be at
 * any level below the Ixrilia communication protocol: serial connection,
 * Bluetooth RFComm connection, JSR-82 connection etc.
 */
public interface IStreamConnector {
    /**
     * Opens the connection.
     * 
     * @throws IOException
     */
    public void connect() throws IOException;

    /**
     * Closes the connection.
     * 
     * @throws IOException
     */
    public void disconnect() throws IOException;

    /**
     * Tells whether the connector allows for asynchronous reading, ie. when
     * asynchronous reading is supported, the read(byte[]) method
     * may return immediately. Data that has been received in the past but has
     * not yet been read must be returned immediately. The reader thread must
     * only block if no data has been received yet.
     * 
     * @return true if asynchronous reading is supported
     */
    public boolean supportsAsyncReading();

    /**
     * Sets the async read listener to be notified when receiving data
     * asynchronously. Only works if @see supportsAsyncReading() returns true.
     * 
     * @param listener
     */
    public void setAsyncReadListener(IAsyncReadListener listener);

    /**
     * Reads bytes into the buffer.
     * 
     * @param buffer
     * @return the data read
     * @throws IOException
     */
    public byte[] read(byte[] buffer) throws IOException;

    /**
     * Writes the specified data.
     * 
     * @param bytes
     * @throws IOException
     */
    public void write(byte[] bytes) throws IOException;

    /**
     * Gets the name of the connector.
     */
    public String getName();

    /**
     * Gets the URI representation of the controller from this stream
     * connector. The format of the URI depends on the type of this stream
     * connector.
     *
     * @return URI that represents this stream connector
     */
    public String getUri();

    /**
     * Returns true if this stream connector is currently connected,
     * and false otherwise.
     */
    public boolean isConnected();
}
