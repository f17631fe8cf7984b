/*
 * Drives the applet's JavaScript bridge from both sides against the page and vault that Fixture
 * starts once for the class. Typed proxies and callAsync call page functions. The page calls
 * applet methods through invoke and waits for the callback with awaitAnswer. JSException.construct
 * turns JavaScript error text into Java exceptions with parsed stacks. Fixture.page is shared by
 * every test, so a test that sets cardCancel sets it back in a finally block.
 */
package com.talvira.mfwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvira.jsinterop.JSError;
import com.talvira.jsinterop.JSException;
import com.talvira.jsinterop.JSMethod;
import com.talvira.jsinterop.JSNamespace;
import com.talvira.jsinterop.MFWAError;
import com.talvira.mfwa.proxies.Actions;
import com.talvira.mfwa.proxies.MFWA;
import com.talvira.mfwa.structs.AppletFile;
import com.talvira.mfwa.structs.DragDropCreationInfo;
import com.talvira.mfwa.structs.FileUpload;
import com.talvira.mfwa.structs.ObjectVersion;
import com.talvira.mfwa.structs.Vault;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class JSInteropTest
{
	/**
	 * Declares a function the page does not have, so calling it produces the page's JavaScript
	 * error.
	 */
	@JSNamespace("MFWA")
	public interface Missing
	{
		void notThere() throws JSException;
	}

	/**
	 * Same namespace as the MFWA proxy, but the method is marked async and names no function, so
	 * the call goes to MFWA.getActiveVault by the Java method's name.
	 */
	@JSNamespace("MFWA")
	public interface AsyncMFWA
	{
		@JSMethod(async = true)
		Vault getActiveVault();
	}

	@BeforeClass
	public static void start() throws Exception
	{
		Fixture.start();
	}

	@Test
	public void proxyGetsTheSyncResult()
	{
		assertEquals(Fixture.VAULT, AppletContext.getJSO().getProxy(MFWA.class).getActiveVault().GUID);
	}

	@Test
	public void annotationWithoutANameCallsTheFunctionOfTheJavaName()
	{
		assertEquals(Fixture.VAULT, AppletContext.getJSO().getProxy(AsyncMFWA.class).getActiveVault().GUID);
	}

	@Test
	public void asyncProxyGetsTheResultOrTheExpectedError() throws Exception
	{
		Actions actions = AppletContext.getJSO().getProxy(Actions.class);
		FileUpload[] files = { Fixture.emptyFile("card", "txt") };
		// Reset first, because a failed run of another test may have left the card cancelling.
		Fixture.page.cardCancel = false;

		DragDropCreationInfo info = actions.newDragDocument("card", files, null);
		assertEquals("card", info.objectVersion.Title);
		// 0 is the NamePropertyDef that the page's card answers for its Document class.
		assertEquals(0, info.args.getResult().Class.NamePropertyDef);
		try
		{
			// A cancelled card makes the page reject the call with an error object rather than
			// fail it, so the test expects a JSError carrying that object as an MFWAError.
			Fixture.page.cardCancel = true;
			actions.newDragDocument("card", files, null);
			fail();
		}
		catch (JSError e)
		{
			assertEquals("The card was cancelled.", ((MFWAError) e.getErrorObject()).Message);
		}
		finally
		{
			Fixture.page.cardCancel = false;
		}
	}

	@Test
	public void javaScriptExceptionArrivesWithItsStack() throws Exception
	{
		try
		{
			AppletContext.getJSO().getProxy(Missing.class).notThere();
			fail();
		}
		catch (JSException e)
		{
			// The message is the stack's first line with its "Error: " prefix, as in the Chrome
			// case below.
			assertEquals("Error: MFWA.notThere is not a function", e.getMessage());
			StackTraceElement frame = e.getStackTrace()[0];
			// A frame whose name has no dot before the function gets window as its class.
			assertEquals("window", frame.getClassName());
			assertEquals("MFWAInteropCallEndpoint", frame.getMethodName());
			assertEquals("page.js", frame.getFileName());
			assertEquals(1, frame.getLineNumber());
		}
	}

	@Test
	public void callAsyncReturnsTheFunctionsResult() throws Exception
	{
		// callAsync yields the function's raw JSON text rather than a mapped struct, so the GUID
		// is read from the tree.
		String result = (String) AppletContext.getJSO().callAsync("MFWA.getActiveVault").get();
		assertEquals(Fixture.VAULT, Fixture.om.readTree(result).get("GUID").asText());
	}

	/** The page's call of checkIn through jso.invoke, and the answer that comes back to it. */
	private static String[] pageCallsCheckIn(ObjectVersion document) throws Exception
	{
		// Each argument is JSON-encoded on its own, and the array of those strings is then encoded
		// again. awaitAnswer waits up to 20000 ms.
		String[] args = { Fixture.om.writeValueAsString(document) };
		return Fixture.page.awaitAnswer(Fixture.page.invoke("checkIn", Fixture.om.writeValueAsString(args)), 20000);
	}

	@Test
	public void pageCallsCheckInAndGetsTheVersionBack() throws Exception
	{
		// The first argument false leaves the object checked out, so checkIn has a check-out to
		// close.
		ObjectVersion document = Fixture.create(false, "invoked", "txt", "x".getBytes());

		String[] answer = pageCallsCheckIn(document);

		assertEquals("MFWAInteropCBEndpoint", answer[0]);
		ObjectVersion checkedIn = Fixture.om.readValue(answer[1], ObjectVersion.class);
		// The check-in keeps the version number that the object had while checked out.
		assertEquals(document.ObjVer, checkedIn.ObjVer);
		assertFalse(checkedIn.ObjectCheckedOut);
	}

	@Test
	public void pageCallsMadeOneRightAfterAnotherAllGetTheirAnswers() throws Exception
	{
		String[] ids = new String[3];
		// All three calls go out before any answer is awaited. Each gets its own id and the page
		// keeps answers by id, so the answers may come back in any order.
		for (int i = 0; i < ids.length; i++)
			ids[i] = Fixture.page.invoke("initFileDownload", "[false]");

		for (String id : ids)
			assertEquals("MFWAInteropCBEndpoint", Fixture.page.awaitAnswer(id, 20000)[0]);
	}

	@Test
	public void exceptionOfACallReachesTheErrorEndpointWithItsErrorCode() throws Exception
	{
		ObjectVersion document = Fixture.create(false, "busy", "txt", "x".getBytes());
		File local = new AppletFile(document, document.Files[0]).getFile();
		assertTrue(local.mkdirs()); // a file that cannot be opened for writing

		// The check-in now fails inside the applet, so its answer comes through
		// MFWAInteropCBErrorEndpoint rather than as a page error.
		String[] answer = pageCallsCheckIn(document);

		assertEquals("MFWAInteropCBErrorEndpoint", answer[0]);
		MFWAError error = Fixture.om.readValue(answer[1], MFWAError.class);
		assertEquals("10001", error.Exception.ErrorCode);
	}

	@Test
	public void chromeStackIsParsedUpToTheFirstUnknownLine()
	{
		// In a Chrome stack the first line becomes the message. Each "at name (file:line:col)"
		// frame takes its class from the name up to the last dot, and the column is dropped.
		Exception e = JSException.construct("{\"message\": \"boom\", \"stack\": \"TypeError: boom\\n"
				+ "    at MFWA.Actions.run (actions.js:12:5)\\n    at start (page.js:3:1)\\n    at <anonymous>\"}");

		assertEquals("TypeError: boom", e.getMessage());
		StackTraceElement[] stack = e.getStackTrace();
		assertEquals(3, stack.length);
		assertEquals(new StackTraceElement("MFWA.Actions", "run", "actions.js", 12), stack[0]);
		assertEquals(new StackTraceElement("window", "start", "page.js", 3), stack[1]);
		// A line with no file position gives one "..." frame with line -1 and ends the parse.
		assertEquals(new StackTraceElement("...", "...", "", -1), stack[2]);
	}

	@Test
	public void operaStackIsParsedInPairsOfLines()
	{
		// Opera's stack comes under the key stacktrace. After its first line, each "Line N of
		// linked script URL" pairs with the next line, which becomes the method, and the class is
		// Opera.
		Exception e = JSException.construct("{\"message\": \"Bad call\\nmore\", \"stacktrace\": \"Error\\n"
				+ "Line 12 of linked script http://host/a.js\\n    run()\\nbroken\"}");

		// Only the first line of a multi-line message is kept.
		assertEquals("Bad call", e.getMessage());
		StackTraceElement[] stack = e.getStackTrace();
		assertEquals(new StackTraceElement("Opera", "run()", "http://host/a.js", 12), stack[0]);
		// The unpaired "broken" line gives no frame, unlike the "..." frame in the Chrome case.
		assertEquals(1, stack.length);
	}

	@Test
	public void textThatIsNotJsonIsWrapped()
	{
		// Text that is not JSON comes back as a plain RuntimeException, with the original text as
		// the message two causes down.
		Exception e = JSException.construct("not { json");

		assertTrue(e instanceof RuntimeException);
		assertEquals("not { json", e.getCause().getCause().getMessage());
	}
}
