package com.talvira.jsinterop;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * All errors that are returned by the MFWA OpenAPI are this type of object.
 *
 */
public class MFWAError 
{
	/**
	 * Jackson maps these public fields by their exact names, so renaming one changes the JSON.
	 */
	public int Status;
	public boolean IsLoggedToApplication = true,  IsLoggedToVault = true;
	public String URL;
	public String Method;
	public MFWAException Exception;	
	
	public String Stack;
	public String Message;
	
	/**
	 * Needed for Jackson
	 */
	public MFWAError() { }
	
	/**
	 * Constructs an {@link MFWAError} object using a status and some exception details.
	 * @param status the status
	 * @param e the exception
	 */
	public MFWAError(int status, Throwable e) {
		Status = status;
		URL = "";
		Method = null;
		initThrowable(e);
	}
	
	/**
	 * Constructs an {@link MFWAError} object using an existing {@link MFWAError} object
	 * @param errorOld the existing error
	 * @param e the exception
	 */
	public MFWAError(MFWAError errorOld, Throwable e) {
		// Copies status and logging flags. URL and Method are reset, not copied.
		Status = errorOld.Status;
		IsLoggedToApplication = errorOld.IsLoggedToApplication;
		IsLoggedToVault = errorOld.IsLoggedToVault;
		URL = "";
		Method = null;
		initThrowable(e);
		// errorOld.Exception must be set. A null ErrorCode keeps the one derived from e.
		if (errorOld.Exception.ErrorCode != null)
			Exception.ErrorCode = errorOld.Exception.ErrorCode;
	}
	
	public MFWAError(Throwable e) {
		// -1 marks an error that was not built from an existing status.
		Status = -1;
		URL = "";
		Method = null;
		initThrowable(e);
	}
	
	/**
	 * Stack is the full printed trace of e. Message can be null.
	 */
	private void initThrowable(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		Stack = writer.toString();
		Message = e.getMessage();
		Exception = new MFWAException(e);
	}
}
