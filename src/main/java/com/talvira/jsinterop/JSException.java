package com.talvira.jsinterop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Used to wrap standard JavaScript exceptions as Java exceptions.
 */
public class JSException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	protected JSException(String message) {
		super(message);
	}
	
	protected JSException(Object errorObject) {
		super(errorObject.toString());
	}
	
	/**
	 * Helper function to parse a JavaScript exception into a java exception
	 * 
	 * If the JSON cannot be parsed, a wrapping runtime exception is returned;
	 * any other failure throws a runtime exception.
	 * @param errorObject the JavaScript error object as JSON
	 * @return the constructed exception
	 */
	public static Exception construct(Object errorObject) {
		
		// The codec is needed so that readValueAsTree can build a tree.
		JsonFactory f = new JsonFactory();
		f.setCodec(new ObjectMapper());
		
		try {
			JsonParser p = f.createJsonParser(errorObject.toString());
			JsonNode tree = p.readValueAsTree();	
			
			ArrayList<StackTraceElement> stackElements = new ArrayList<StackTraceElement>();
			String message = "JavaScript exception";
	
			/* Chrome stacks (including Safari) come in the 'stack' property,
			 * Opera stacks in the 'stacktrace' property.
			 */
			
			JsonNode stack = tree.get("stack");
			// A Chrome stack's first line becomes the message, and its frames are added first.
			if (stack != null) {
				message = parseChromeStack(stack.getValueAsText(), stackElements);
			} 
	
			JsonNode stacktrace = tree.get("stacktrace");
			// If both properties are present, the Opera message replaces the Chrome one and the
			// Opera frames are appended after the Chrome frames. If neither is present, the
			// message stays "JavaScript exception" with an empty trace.
			if (stacktrace != null) {
				// Opera
				JsonNode messageNode = tree.get("message");
				if (messageNode != null)
					message = messageNode.getValueAsText().split("\r?[\r\n]")[0];
				parseOperaStack(stacktrace.getValueAsText(), stackElements);
			}
			
			JSException e = new JSException(message);
			e.setStackTrace(stackElements.toArray(new StackTraceElement[0]));
			return e;
		
		} catch (JsonProcessingException e) {
			e.initCause(new JSException(errorObject.toString()));
			return new RuntimeException(e);
		} catch (IOException e) {
			e.initCause(new JSException(errorObject.toString()));
			return new RuntimeException(e);
		} catch (Exception e) {
			e.initCause(new JSException(errorObject.toString()));
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The first number on the line is the line number and the last space-free token is the file.
	 * For example, "Line 12 of linked script a.js" gives 12 and "a.js".
	 */
	protected static Pattern operaRegex1 = Pattern.compile("^.*?(\\d+).*?([^ ]*)$");
	/**
	 * Strips leading spaces from the function line.
	 */
	protected static Pattern operaRegex2 = Pattern.compile("^ *(.*)$");
	
	/**
	 * Specifically parsing Opera stack traces
	 * 
	 * To get the stacktrace/stacktrace string in Opera, do
	 * try { script_error.error_command } catch (a) { opera.postError(a.message) }
	 * @param stack the string containing the stack trace
	 * @param list the list to which to append the stack trace elements
	 */
	protected static void parseOperaStack(String stack, ArrayList<StackTraceElement> list) {
		String[] lines = stack.split("\r?[\r\n]");
		
		/* The first line is skipped.
		 * 
		 * We process lines in pairs: the first line holds the line number
		 * and file, the second line the function.
		 */
		for (int i = 1; i + 1 < lines.length; i += 2) {
			String line1 = lines[i];
			String line2 = lines[i+1];
			Matcher matcher1 = operaRegex1.matcher(line1);
			Matcher matcher2 = operaRegex2.matcher(line2);
			
			if (matcher1.matches() && matcher2.matches())
				list.add(new StackTraceElement("Opera", matcher2.group(1), matcher1.group(2), Integer.parseInt(matcher1.group(1))));
			else {
				// The first pair that fails to match ends parsing with a "..." marker at line 0.
				list.add(new StackTraceElement("...", "...", "", 0));
				break;
			}
		}
	}
	
	/**
	 * Matches "    at a.b.fn (x.js:12:5)" as class "a.b", method "fn", file "x.js" and line 12.
	 * The class group is greedy up to the last dot. Anonymous frames without "(…)" do not match.
	 */
	protected static Pattern chromeRegex = Pattern.compile("^ *\\w* (?:([^ ]*)\\.)?([^ ]*) \\((.*):(\\d*):\\d*\\)$");
	
	/**
	 * Parse the stack of a Chrome/WebKit exception
	 * @param stack the stack to parse
	 * @param list the list to add stack traces to
	 * @return the 'message' part of the exception
	 */
	protected static String parseChromeStack(String stack, ArrayList<StackTraceElement> list) {
		String[] lines = stack.split("\r?[\r\n]");
		// An empty stack string still yields one element, so the message is "".
		String message = lines[0];
		for (int i = 1; i < lines.length; ++i) {
			String line = lines[i];
			Matcher matcher = chromeRegex.matcher(line);
			if (matcher.matches()) {
				
				// If we don't have a class name, its running in the app context
				String className = matcher.group(1);
				if (className == null || className.isEmpty())
					className = "window";
				
				list.add(new StackTraceElement(className, // class
											   matcher.group(2), // method
											   matcher.group(3), // file
											   Integer.parseInt(matcher.group(4)))); // line
			} else {
				// Parsing stops at the first non-matching line, with a "..." marker at line -1.
				list.add(new StackTraceElement("...", "...", "", -1));
				break;
			}
		}
		return message;
	}
}
