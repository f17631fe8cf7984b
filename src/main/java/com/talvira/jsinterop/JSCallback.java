package com.talvira.jsinterop;

/**
 * A callback object to receive callbacks from MFWA applications.
 */
public interface JSCallback
{
	/**
	 * The result goes back to JavaScript through invokeCallback. For OK callbacks, true means
	 * continue and false means stop.
	 */
	public boolean callback(Object value);
}
