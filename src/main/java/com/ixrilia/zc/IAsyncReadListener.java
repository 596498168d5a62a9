package com.ixrilia.zc;

/**
 * Notified by a stream connector that reads asynchronously (see
 * IStreamConnector.supportsAsyncReading()).
 */
public interface IAsyncReadListener {
}
