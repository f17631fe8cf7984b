/*
 * Stand-in for the web access page that embeds the applet. It answers the applet's calls through
 * JSObject.call("MFWAInteropCallEndpoint", ...) as the page's JavaScript would, and calls into the
 * applet as LiveConnect does, through the applet's public field "jso". Its functions do their work:
 * the metadata card creates the object on the vault server, card windows open and close, the listing
 * grows, and transfers get ids and show their progress. Everything it shows is printed and kept in
 * "log".
 */
package stubs;

import java.applet.Applet;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import netscape.javascript.JSObject;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class Page extends JSObject
{
	/** Settings of the metadata card: whether it ticks "Check in" and "Open", or is cancelled. */
	public volatile boolean cardCheckIn, cardOpen, cardCancel;

	/** The objects that the page lists, as addItem gave them. */
	public final List<JsonNode> listing = Collections.synchronizedList(new ArrayList<JsonNode>());

	/** What the page has shown, a line an event. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	private interface Function
	{
		Object run(JsonNode params) throws Exception;
	}

	/** An expected failure, answered through the error callback with its error object. */
	private static class Rejection extends Exception
	{
		private static final long serialVersionUID = 1L;
		final JsonNode error;

		Rejection(JsonNode error)
		{
			super(error.path("Message").asText());
			this.error = error;
		}
	}

	private final ObjectMapper om = new ObjectMapper();
	private final Map<String, Function> functions = new LinkedHashMap<String, Function>();
	private final Map<String, String[]> answers = new HashMap<String, String[]>();
	private final Set<Integer> openWindows = Collections.synchronizedSet(new HashSet<Integer>());
	private final AtomicInteger lastId = new AtomicInteger();
	private final Map<String, String> login = new HashMap<String, String>();
	private final URL server;
	private final Applet applet;

	public Page(URL server, URL address, final String vaultGUID, Applet applet)
	{
		this.server = server;
		this.applet = applet;
		String query = address.getQuery() == null ? "" : address.getQuery();
		for (String part : query.split("&"))
		{
			String[] pair = part.split("=", 2);
			if (pair[0].equals("username"))
				login.put("X-Username", pair[1]);
			else if (pair[0].equals("password"))
				login.put("X-Password", pair[1]);
			else if (pair[0].equals("auth"))
				login.put("X-Authentication", pair[1]);
		}

		functions.put("MFWAInteropCBEndpoint", p -> answer("MFWAInteropCBEndpoint", p));
		functions.put("MFWAInteropCBErrorEndpoint", p -> answer("MFWAInteropCBErrorEndpoint", p));
		functions.put("MFWA.getActiveVault", p -> Collections.singletonMap("GUID", vaultGUID));
		functions.put("MFWA.addItem", p -> {
			listing.add(p.get(0));
			return show("listing: " + p.get(0).path("Title").asText());
		});
		functions.put("MFWA.Window.closeWindow", p -> {
			return openWindows.remove(p.get(0).asInt()) ? show("card window " + p.get(0) + " closed") : null;
		});
		functions.put("MFWA.Actions.newDragDocument", this::newDragDocument);
		functions.put("MFWA.FileProgressNotification.showDownloadProgress", p -> transfer("download", p.get(1)));
		functions.put("MFWA.FileProgressNotification.showProgress", p -> transfer("upload", p.get(3)));
		functions.put("MFWA.FileProgressNotification.updateProgress",
				p -> show("transfer " + p.get(0) + ": " + p.get(1) + "%"));
		functions.put("MFWA.FileProgressNotification.updateStatus",
				p -> show("transfer " + p.get(0) + (p.get(1).asBoolean() ? ": done" : ": failed: " + p.get(2).asText())));
	}

	/**
	 * The page's MFWAInteropCallEndpoint. With 4 arguments (function, JSON parameters, callback index,
	 * "1" async / "0" sync) a sync call returns the function's JSON result and an async one answers
	 * later through the applet's callbacks; a function that is missing or fails calls the fatal
	 * callback. With 2 arguments it returns the function's result.
	 */
	@Override
	public Object call(String methodName, Object[] args)
	{
		if (!methodName.equals("MFWAInteropCallEndpoint"))
			throw new IllegalArgumentException(methodName + " is not a function");
		final String function = (String) args[0];
		final JsonNode params;
		try
		{
			params = om.readTree((String) args[1]);
			if (args.length == 2)
				return run(function, params);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		final String index = (String) args[2];
		if (args[3].equals("1"))
		{
			new Thread(() -> {
				try
				{
					callback(index, "1", run(function, params));
				}
				catch (Rejection e)
				{
					callback(index, "2", e.error.toString());
				}
				catch (Exception e)
				{
					fail(index, function, e);
				}
			}).start();
			return null;
		}
		try
		{
			return run(function, params);
		}
		catch (Exception e)
		{
			fail(index, function, e);
			return null;
		}
	}

	/**
	 * Calls the applet's method through jso.invoke, as the page's JavaScript does, and answers the
	 * callback id that its answer will come back with.
	 */
	public String invoke(String method, String jsonArgs) throws Exception
	{
		String id = String.valueOf(lastId.incrementAndGet());
		Object jso = jso();
		jso.getClass().getMethod("invoke", String.class, String.class, String.class).invoke(jso, method, id, jsonArgs);
		return id;
	}

	/**
	 * Waits for the answer to the page's call id: the endpoint that answered and the JSON it gave,
	 * or null when none came in time.
	 */
	public synchronized String[] awaitAnswer(String id, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!answers.containsKey(id) && System.currentTimeMillis() < end)
			wait(Math.max(1, end - System.currentTimeMillis()));
		return answers.get(id);
	}

	/** The applet's JSInterop, reached through its public field as LiveConnect does. */
	private Object jso() throws ReflectiveOperationException
	{
		return applet.getClass().getField("jso").get(applet);
	}

	private String run(String name, JsonNode params) throws Exception
	{
		Function function = functions.get(name);
		if (function == null)
			throw new NoSuchMethodException(name + " is not a function");
		return om.writeValueAsString(function.run(params));
	}

	private void callback(String index, String type, String json)
	{
		try
		{
			Object jso = jso();
			jso.getClass().getMethod("invokeCallback", String.class, String.class, String.class)
					.invoke(jso, index, type, json);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Raises a JavaScript error, with a Chrome-style stack, through the fatal callback. */
	private void fail(String index, String function, Exception e)
	{
		ObjectNode error = om.createObjectNode();
		error.put("message", e.getMessage());
		String stack = "Error: " + e.getMessage();
		int line = new ArrayList<String>(functions.keySet()).indexOf(function);
		if (line >= 0)
			stack += "\n    at " + function + " (page.js:" + (line + 2) + ":5)";
		error.put("stack", stack + "\n    at MFWAInteropCallEndpoint (page.js:1:1)");
		callback(index, "3", error.toString());
	}

	private synchronized Object answer(String endpoint, JsonNode params)
	{
		answers.put(params.get(0).asText(), new String[] { endpoint, params.get(1).asText() });
		notifyAll();
		return show(endpoint + " " + params.get(0).asText() + ": " + params.get(1).asText());
	}

	private Object show(String line)
	{
		log.add(line);
		System.out.println("page: " + line);
		return null;
	}

	private String transfer(String kind, JsonNode file)
	{
		int id = lastId.incrementAndGet();
		show("transfer " + id + ": " + kind + " " + file.path("Name").asText() + "." + file.path("Extension").asText());
		return String.valueOf(id);
	}

	/**
	 * The metadata card for dropped files, filled as a user would: it creates the object on the vault
	 * server (name, class, the given properties and files; not checked in), opens a card window and
	 * answers a DragDropCreationInfo with the card's results.
	 */
	private Object newDragDocument(JsonNode params) throws Exception
	{
		if (cardCancel)
		{
			ObjectNode error = om.createObjectNode();
			error.put("Message", "The card was cancelled.");
			error.putObject("Exception").put("Message", "The card was cancelled.");
			throw new Rejection(error);
		}
		ArrayNode properties = om.createArrayNode();
		ObjectNode name = properties.addObject();
		name.put("PropertyDef", 0);
		name.putObject("TypedValue").put("DataType", 1);
		name.with("TypedValue").put("Value", params.get(0));
		ObjectNode documentClass = properties.addObject();
		documentClass.put("PropertyDef", 100);
		documentClass.putObject("TypedValue").put("DataType", 9);
		documentClass.with("TypedValue").putObject("Lookup").put("Item", 0);
		if (params.get(2).isArray())
			properties.addAll((ArrayNode) params.get(2));
		ObjectNode info = om.createObjectNode();
		info.put("PropertyValues", properties);
		info.put("Files", params.get(1));

		HttpURLConnection connection = (HttpURLConnection) new URL(server, "REST/objects/0.aspx?checkIn=false").openConnection();
		connection.setRequestMethod("POST");
		for (Map.Entry<String, String> header : login.entrySet())
			connection.setRequestProperty(header.getKey(), header.getValue());
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setDoOutput(true);
		om.writeValue(connection.getOutputStream(), info);
		if (connection.getResponseCode() >= 400)
			throw new IOException(om.readTree(connection.getErrorStream()).path("Message").asText());
		JsonNode version = om.readTree(connection.getInputStream());

		int window = lastId.incrementAndGet();
		openWindows.add(window);
		show("card window " + window + " opened: " + params.get(0).asText());
		ObjectNode creationInfo = om.createObjectNode();
		creationInfo.put("objectVersion", version);
		ObjectNode args = creationInfo.putObject("args");
		args.putObject("window").put("id", window);
		ObjectNode result = args.putObject("result");
		result.put("Properties", properties);
		ObjectNode objectClass = result.putObject("Class");
		objectClass.put("ID", 0);
		objectClass.put("Name", "Document");
		objectClass.put("NamePropertyDef", 0);
		result.putObject("Workflow").put("ID", 0);
		result.putObject("AccessControlList").putObject("CustomComponent").put("CurrentUserIsOwner", true);
		result.put("CheckIn", cardCheckIn);
		result.put("Open", cardOpen);
		return creationInfo;
	}
}
