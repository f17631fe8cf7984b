/*
 * Stand-in for the browser's LiveConnect class netscape.javascript.JSObject, with only the members
 * that the back end calls. getWindow answers the page of the stand-in browser (stubs.Browser) that
 * hosts the applet; the page (stubs.Page) implements call.
 */
package netscape.javascript;

import java.applet.Applet;

import stubs.Browser;

public abstract class JSObject
{
	public static JSObject getWindow(Applet applet)
	{
		return ((Browser) applet.getAppletContext()).getPage();
	}

	public abstract Object call(String methodName, Object[] args);
}
