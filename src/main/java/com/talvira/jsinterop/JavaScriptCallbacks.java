package com.talvira.jsinterop;

/**
 * Wraps the various callback functions available in JavaScript.
 */
public class JavaScriptCallbacks
{
	/**
	 * These are the numbers invokeCallback receives as szCallbackType.
	 */
	public static final int OK_CALLBACK = 1;	
	public static final int ERROR_CALLBACK = 2;
	public static final int FATAL_CALLBACK = 3;
	
	private CallbackWrapper m_okCallback;
	private CallbackWrapper m_errorCallback;
	private CallbackWrapper m_fatalCallback;
	/**
	 * Keeps the last callback's result. It is false before any callback.
	 */
	private boolean m_callbackResult;
	
	public JavaScriptCallbacks(CallbackWrapper okCallback, 
			CallbackWrapper errorCallback, CallbackWrapper fatalCallback)
	{
		m_okCallback = okCallback;
		m_errorCallback = errorCallback;
		m_fatalCallback = fatalCallback;
	}
	
	/**
	 * Calls the callbacks with the given value.
	 * @param type one of OK, ERROR or FATAL
	 * @param value the value to send
	 * @return the return value from the callback; for OK callbacks true
	 * 		   means to continue, false means to stop
	 */
	public boolean callback(int type, Object value) {
		
		switch (type) {
		case OK_CALLBACK:
			// Synchronous calls have no OK or error callback, so these types throw for them.
			notNullCallback(type, m_okCallback);
			m_callbackResult = m_okCallback.callback(value);
			break;
		case ERROR_CALLBACK:
			notNullCallback(type, m_errorCallback);
			m_callbackResult = m_errorCallback.callback(value);
			break;
		case FATAL_CALLBACK:
			notNullCallback(type, m_fatalCallback);
			m_callbackResult = m_fatalCallback.callback(value);
			break;
		default:
			throw new IllegalArgumentException("Invalid callback type: " + type);
		}
		
		return m_callbackResult;
	}
	
	/**
	 * Returns the most recent callback result, not one per type.
	 */
	public boolean getReturnValue() { return m_callbackResult; }
	
	private void notNullCallback(int type, CallbackWrapper callback) {
		if (callback == null)
			throw new NullPointerException("Callback of type: " + type + " is null.");
	}
}
