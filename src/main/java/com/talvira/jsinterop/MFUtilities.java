package com.talvira.jsinterop;

/**
 * Console printing helpers.
 *
 */
public class MFUtilities {
	
	/**
	 * Just print a single object
	 * @param print the object to print
	 */
	public static void println(Object print) {
		// Also guards against a toString() that returns null.
		if (print == null || print.toString() == null)
				print = "null";
		System.out.println(print);
	}
	/**
	 * Prints two items; null-checks both items
	 * @param print the first item
	 * @param message the second item
	 */
	public static void println(Object print, Object message) {
		if (print == null || print.toString() == null)
				print = "null";
		if (message == null || message.toString() == null)
				message = "null";
		// Concatenated with no separator.
		System.out.println(print.toString() + message.toString());
	}

	
}
