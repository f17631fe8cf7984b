package com.talvira.jsinterop;

/**
 * The same as JSException, but signifying expected errors.
 */
public class JSError extends Exception
{
	private static final long serialVersionUID = 1L;
	
	private Object errorObject;
	
	/**
	 * Holds the error deserialised through the method's JSErrorType.
	 */
	public JSError(Object errorObject)
	{
		this.errorObject = errorObject;
	}
	
	public Object getErrorObject() { return errorObject; }
}
