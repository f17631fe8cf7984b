/*
 * Carries an MFWAError as a checked exception, using the error's Message as the exception message.
 */
package com.talvira.jsinterop;

/**
 * A wrapper to use {@link MFWAError}s as exceptions.
 *
 */
public class MFWAErrorException extends Exception {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays null when built from a message; only the MFWAError constructor sets it.
	 */
	private MFWAError m_error = null;
	
	/* Constructors */
	public MFWAErrorException(String message) { super(message); }
	public MFWAErrorException(String message, Throwable cause) { super(message, cause); }
	public MFWAErrorException(MFWAError error) {
		super(error.Message);
		m_error = error;
	}
	
	public MFWAError getMFWAError() { return m_error; }
}
