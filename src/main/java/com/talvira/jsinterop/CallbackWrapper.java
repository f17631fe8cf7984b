/*
 * Delegates each callback to the wrapped JSCallback, returning its result; a null inner callback
 * fails when called.
 */
package com.talvira.jsinterop;

/**
 * A callback objects to wrap.
 */
public class CallbackWrapper implements JSCallback
{
	JSCallback innerCallback;
	
	public CallbackWrapper(JSCallback innerCallback)
	{
		this.innerCallback = innerCallback;
	}
	
	@Override
	public boolean callback(Object value) {
		return innerCallback.callback(value);
	}
	
}
