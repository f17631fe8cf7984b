/*
 * Turns server error descriptions, sent as JSON on a failed HTTP connection, into Java exceptions
 * whose stack trace and cause chain mirror the remote exception. Throw reads the connection's
 * error stream and response code, building a JSON error body when the server sent none. Parse
 * deserializes that JSON into an MFWAError, and the constructors translate its stack frames and
 * nested inner exceptions. A failure anywhere along this path is wrapped in a RESTException with
 * the message "Fatal error".
 */
package com.talvira.mfwa;

import com.talvira.jsinterop.MFWAError;
import com.talvira.jsinterop.MFWAErrorException;
import com.talvira.jsinterop.MFWAException;
import com.talvira.jsinterop.MFWAStackElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public class RESTException extends MFWAErrorException {

	private static final long serialVersionUID = 1L;
	
	public RESTException(MFWAException error) {
		super(error.Message);
		
		// Each remote frame becomes one StackTraceElement, and the array is sized from Stack so
		// the index i fills it exactly.
		StackTraceElement [] stack = new StackTraceElement[error.Stack.length];
		int i =0;
		for(MFWAStackElement el: error.Stack)
		{
			String fileName = el.FileName;
			
			if(fileName!=null && fileName.length()!=0)
			{
				// Keeps only the text after the last backslash, so "C:\src\Foo.cs" becomes
				// "Foo.cs"; with no backslash lastIndexOf returns -1 and substring(0) keeps the
				// whole name.
				int location = fileName.lastIndexOf("\\");
				fileName=fileName.substring(location+1);
			}
			else
			{
				fileName="Unknown Source";
			}
			stack[i++] = new StackTraceElement(el.ClassName,el.MethodName,fileName,el.LineNumber);
		}
		this.setStackTrace(stack);
		// Recursing on the inner exception builds a Java cause chain exactly as deep as the remote
		// nesting.
		if(error.InnerException!=null)
			initCause(new RESTException(error.InnerException));
	}
	
	public RESTException(MFWAError error) {
		super(error);
		
		// Same frame translation as the MFWAException constructor, but the superclass receives the
		// whole MFWAError instead of only a message.
		MFWAException exception = error.Exception;
		
		StackTraceElement [] stack = new StackTraceElement[exception.Stack.length];
		int i =0;
		for(MFWAStackElement el: exception.Stack)
		{
			String fileName = el.FileName;
			
			if(fileName!=null && fileName.length()!=0)
			{
				int location = fileName.lastIndexOf("\\");
				fileName=fileName.substring(location+1);
			}
			else
			{
				fileName="Unknown Source";
			}
			stack[i++] = new StackTraceElement(el.ClassName,el.MethodName,fileName,el.LineNumber);
		}
		this.setStackTrace(stack);

		if(exception.InnerException != null)
		{
			initCause(new RESTException(exception.InnerException));
		}
		
	}

	public RESTException(String message, Throwable cause)
	{
		super(message,cause);
	}

	public static RESTException Parse(int statusCode, InputStream errorStream)
	{
		ObjectMapper om = new ObjectMapper();
		om.configure(DeserializationConfig.Feature.CAN_OVERRIDE_ACCESS_MODIFIERS,false);
		
		try
		{
			// Malformed or non-JSON bodies land in the catch below rather than propagating, and
			// Status is overwritten with the real HTTP response code.
			MFWAError error = om.readValue(errorStream, MFWAError.class);
			error.Status=statusCode;
			return new RESTException(error); 
		}
		catch(Exception e)
		{	
			return new RESTException("Fatal error",e);
		}
	}
	
	public static void Throw(HttpURLConnection connection) throws RESTException
	{
		// Always ends by throwing, either the "Fatal error" wrapper or the exception that Parse
		// builds.
		int responseCode = 0;
		
		InputStream is;
		try{ 
			is = getErrorStream(connection);
			responseCode = connection.getResponseCode();
		}
		catch(Exception e){ throw new RESTException("Fatal error",e); }
		
		throw (RESTException.Parse(responseCode, is));
		
	}
	
	private static InputStream getErrorStream(HttpURLConnection connection)
			throws JsonGenerationException, JsonMappingException, IOException
	{
		InputStream is = connection.getErrorStream();
		// With no error stream, an MFWAError carrying a generic message is serialized to JSON
		// bytes, so Parse handles both cases through the same readValue path.
		if (is == null) {
			int status = connection.getResponseCode();
			MFWAError error = new MFWAError(status,
					new RuntimeException("HTTP Error: "
							+ connection.getResponseCode()+", The server response did not include any additional error information or the client was unable to read it. "));
			error.Status = connection.getResponseCode();
			ObjectMapper om = new ObjectMapper();
			om.configure(SerializationConfig.Feature.CAN_OVERRIDE_ACCESS_MODIFIERS,false);
			om.configure(DeserializationConfig.Feature.CAN_OVERRIDE_ACCESS_MODIFIERS,false);
			om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,false);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			om.writeValue(baos, error);
			is = new ByteArrayInputStream(baos.toByteArray());
			baos.close();
		}
		return is;
	}
	

	
}
