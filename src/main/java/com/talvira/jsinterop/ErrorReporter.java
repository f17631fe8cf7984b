package com.talvira.jsinterop;

/**
 * Interface to provide a hook into error reporting.
 */
public interface ErrorReporter 
{
	/**
	 * Called from worker threads, not from the thread that created the interop.
	 */
	void report(Exception e);
}
