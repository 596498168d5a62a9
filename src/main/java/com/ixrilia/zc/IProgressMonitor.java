/*
 * Single callback that takes each progress message as plain text.
 */
package com.ixrilia.zc;

/**
 * Receives the progress messages of a long operation such as a device search.
 */
public interface IProgressMonitor {
	public void setMessage(String message);
}
