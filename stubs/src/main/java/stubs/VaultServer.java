/*
 * Stand-in for the vault server's REST API: a small in-memory vault served over HTTP on 127.0.0.1
 * with com.sun.net.httpserver. It answers every path that RESTOperations and AppletFile.upload use,
 * with real versions, check-out state per user (X-Username, else X-Authentication), upload sessions
 * and their chunks, downloads followed by the HmacSHA256 of their content (keyed with the key that
 * X-HMac carries, RSA-encrypted with the server's public key), and errors as MFWAError JSON with an
 * HTTP error status. Session info always answers LicenseAllowsModifications: false.
 *
 * Usage: VaultServer <port>   (0 takes a free port)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class VaultServer implements HttpHandler
{
	private static class Failure extends Exception
	{
		private static final long serialVersionUID = 1L;
		final int status;

		Failure(int status, String message, Throwable cause)
		{
			super(message, cause);
			this.status = status;
		}

		Failure(int status, String message)
		{
			this(status, message, null);
		}
	}

	private static class VaultFile
	{
		int id;
		int version = 1;
		String name;
		String extension;
		byte[] content;
	}

	private static class Version
	{
		int number;
		String title;
		boolean singleFile;
		List<VaultFile> files = new ArrayList<VaultFile>();

		Version next()
		{
			Version next = new Version();
			next.number = number + 1;
			next.title = title;
			next.singleFile = singleFile;
			for (VaultFile file : files)
			{
				VaultFile copy = new VaultFile();
				copy.id = file.id;
				copy.version = file.version;
				copy.name = file.name;
				copy.extension = file.extension;
				copy.content = file.content;
				next.files.add(copy);
			}
			return next;
		}
	}

	private static class VaultObject
	{
		int type;
		int id;
		boolean deleted;
		String checkedOutTo;
		List<Version> versions = new ArrayList<Version>();

		Version latest()
		{
			return versions.get(versions.size() - 1);
		}
	}

	private final ObjectMapper om = new ObjectMapper();
	private final HttpServer server;
	private final KeyPair keyPair;
	private final Map<Integer, VaultObject> objects = new HashMap<Integer, VaultObject>();
	private final Map<Integer, SortedMap<Integer, byte[]>> uploads = new HashMap<Integer, SortedMap<Integer, byte[]>>();
	private int lastId;

	public VaultServer(int port) throws IOException, GeneralSecurityException
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keyPair = generator.generateKeyPair();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static void main(String[] args) throws Exception
	{
		VaultServer server = new VaultServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Vault server at " + server.getRoot());
	}

	public URL getRoot() throws MalformedURLException
	{
		return new URL("http", server.getAddress().getAddress().getHostAddress(), server.getAddress().getPort(), "/");
	}

	public void stop()
	{
		server.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException
	{
		int status = 200;
		Object answer;
		try
		{
			answer = route(exchange);
		}
		catch (Exception e)
		{
			status = e instanceof Failure ? ((Failure) e).status : 500;
			answer = error(status, e, exchange);
		}
		byte[] body = answer instanceof byte[] ? (byte[]) answer : om.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type",
				answer instanceof byte[] ? "application/octet-stream" : "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	private Object route(HttpExchange exchange) throws Exception
	{
		String user = exchange.getRequestHeaders().getFirst("X-Username");
		if (user == null)
			user = exchange.getRequestHeaders().getFirst("X-Authentication");
		if (user == null)
			throw new Failure(401, "Not logged in.");

		// "GET /REST/objects/0/5/2/checkin.aspx" is routed as "GET objects/#/#/#/checkin", ids [0, 5, 2].
		String method = exchange.getRequestMethod();
		StringBuilder route = new StringBuilder(method).append(' ');
		List<Integer> ids = new ArrayList<Integer>();
		String path = exchange.getRequestURI().getPath().replaceFirst("^/REST/", "").replaceFirst("\\.aspx$", "");
		for (String part : path.split("/"))
		{
			boolean number = part.matches("\\d+");
			if (number)
				ids.add(Integer.parseInt(part));
			route.append(route.length() > method.length() + 1 ? "/" : "").append(number ? "#" : part);
		}
		Map<String, String> query = new HashMap<String, String>();
		if (exchange.getRequestURI().getQuery() != null)
		{
			for (String part : exchange.getRequestURI().getQuery().split("&"))
			{
				String[] pair = part.split("=", 2);
				query.put(pair[0], pair.length > 1 ? pair[1] : "");
			}
		}
		byte[] body = readAll(exchange.getRequestBody());

		VaultObject object = route.toString().startsWith(method + " objects/#/#") ? object(ids) : null;
		Version version;
		switch (route.toString())
		{
			case "GET session/sessioninfo":
				return Collections.singletonMap("LicenseAllowsModifications", false);
			case "GET session/publickey":
				return Collections.singletonMap("Value", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
			case "PUT session/computername":
				return Collections.singletonMap("Value", om.readValue(body, String.class));
			case "POST files/upload":
			{
				ObjectNode upload = (ObjectNode) om.readTree(body);
				upload.put("UploadID", ++lastId);
				uploads.put(lastId, new TreeMap<Integer, byte[]>());
				return upload;
			}
			case "POST files/upload/#":
			{
				SortedMap<Integer, byte[]> chunks = uploads.get(ids.get(0));
				if (chunks == null)
					throw new Failure(404, "No such upload session.");
				chunks.put(Integer.valueOf(query.get("resumableChunkNumber")), body);
				return Collections.singletonMap("UploadID", ids.get(0));
			}
			case "POST objects/#":
				return create(ids.get(0), om.readTree(body), "true".equals(query.get("checkIn")), user);
			case "GET objects/#/#/checkout":
				if (object.checkedOutTo != null && !object.checkedOutTo.equals(user))
					throw new Failure(403, "The object is checked out to " + object.checkedOutTo + ".");
				if (object.checkedOutTo == null)
				{
					object.versions.add(object.latest().next());
					object.checkedOutTo = user;
				}
				return answer(object, object.latest(), user);
			case "GET objects/#/#/#/checkin":
				version = changing(object, ids.get(2), user);
				object.checkedOutTo = null;
				return answer(object, version, user);
			case "DELETE objects/#/#/#":
				version = version(object, ids.get(2));
				if (object.checkedOutTo == null || version != object.latest())
					throw new Failure(400, "The version is not checked out.");
				if (!object.checkedOutTo.equals(user) && !"true".equals(query.get("force")))
					throw new Failure(403, "The object is checked out to " + object.checkedOutTo + ".");
				if (object.versions.size() > 1)
					object.versions.remove(version);
				object.checkedOutTo = null;
				return answer(object, object.latest(), user);
			case "PUT objects/#/#/deleted":
				version = changing(object, object.latest().number, user);
				object.deleted = om.readTree(body).path("Value").asBoolean();
				return answer(object, version, user);
			case "DELETE objects/#/#/#/files/#/#":
				version = changing(object, ids.get(2), user);
				if (version.singleFile)
					throw new Failure(400, "The file of a single-file object cannot be deleted.");
				version.files.remove(file(version, ids));
				return answer(object, version, user);
			case "PUT objects/#/#/#/files/#/#/title":
				version = changing(object, ids.get(2), user);
				file(version, ids).name = om.readValue(body, String.class);
				return answer(object, version, user);
			case "PUT objects/#/#/#/title":
				version = changing(object, ids.get(2), user);
				version.title = om.readValue(body, String.class);
				return answer(object, version, user);
			case "GET objects/#/#/#/setsinglefile":
				version = changing(object, ids.get(2), user);
				if (version.files.size() != 1)
					throw new Failure(400, "Only an object with one file can be a single-file object.");
				version.singleFile = true;
				return answer(object, version, user);
			case "GET objects/#/#/#/setmultifile":
				version = changing(object, ids.get(2), user);
				version.singleFile = false;
				return answer(object, version, user);
			case "PUT objects/#/#/#/files/#/upload":
				version = changing(object, ids.get(2), user);
				file(version, ids).content = takeUpload(om.readTree(body).path("UploadID"));
				return answer(object, version, user);
			case "GET objects/#/#/#/files/#/download":
				return download(file(version(object, ids.get(2)), ids), exchange.getRequestHeaders().getFirst("X-HMac"));
			default:
				throw new Failure(404, "No such path: " + method + " " + exchange.getRequestURI());
		}
	}

	private ObjectNode create(int type, JsonNode info, boolean checkIn, String user) throws Failure
	{
		VaultObject object = new VaultObject();
		object.type = type;
		object.id = ++lastId;
		Version version = new Version();
		version.number = 1;
		for (JsonNode property : info.path("PropertyValues"))
		{
			if (property.path("PropertyDef").asInt() == 0)
				version.title = property.path("TypedValue").path("Value").asText();
		}
		for (JsonNode upload : info.path("Files"))
		{
			VaultFile file = new VaultFile();
			file.id = ++lastId;
			file.name = upload.path("Title").asText();
			file.extension = upload.path("Extension").asText();
			file.content = upload.path("UploadID").isNumber() ? takeUpload(upload.path("UploadID")) : new byte[0];
			version.files.add(file);
		}
		version.singleFile = version.files.size() == 1;
		object.versions.add(version);
		object.checkedOutTo = checkIn ? null : user;
		objects.put(object.id, object);
		return answer(object, version, user);
	}

	private byte[] download(VaultFile file, String key) throws Exception
	{
		if (key == null)
			throw new Failure(400, "A download needs its X-HMac key.");
		Mac mac = Mac.getInstance("HmacSHA256");
		try
		{
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			mac.init(new SecretKeySpec(rsa.doFinal(Base64.getDecoder().decode(key)), "HmacSHA256"));
		}
		catch (Exception e)
		{
			throw new Failure(400, "The X-HMac key could not be read.", e);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(file.content);
		out.write(mac.doFinal(file.content));
		return out.toByteArray();
	}

	private VaultObject object(List<Integer> ids) throws Failure
	{
		VaultObject object = objects.get(ids.get(1));
		if (object == null || object.type != ids.get(0))
			throw new Failure(404, "No such object: " + ids.get(0) + "/" + ids.get(1) + ".");
		return object;
	}

	private Version version(VaultObject object, int number) throws Failure
	{
		for (Version version : object.versions)
		{
			if (version.number == number)
				return version;
		}
		throw new Failure(404, "No such version: " + object.id + "/" + number + ".");
	}

	/** The version that a change applies to: the latest, checked out to the caller. */
	private Version changing(VaultObject object, int number, String user) throws Failure
	{
		if (!user.equals(object.checkedOutTo))
			throw new Failure(403, "The object is not checked out to you.");
		Version version = version(object, number);
		if (version != object.latest())
			throw new Failure(400, "Only the checked-out version can be changed.");
		return version;
	}

	/** The file that ids[3] names, in the file version ids[4] when the path gives one. */
	private VaultFile file(Version version, List<Integer> ids) throws Failure
	{
		for (VaultFile file : version.files)
		{
			if (file.id == ids.get(3) && (ids.size() < 5 || file.version == ids.get(4)))
				return file;
		}
		throw new Failure(404, "No such file: " + ids.get(3) + ".");
	}

	private byte[] takeUpload(JsonNode uploadId) throws Failure
	{
		SortedMap<Integer, byte[]> chunks = uploads.remove(uploadId.asInt());
		if (chunks == null)
			throw new Failure(404, "No such upload session: " + uploadId + ".");
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] chunk : chunks.values())
			content.write(chunk, 0, chunk.length);
		return content.toByteArray();
	}

	private ObjectNode answer(VaultObject object, Version version, String user)
	{
		boolean checkedOut = object.checkedOutTo != null && version == object.latest();
		ObjectNode answer = om.createObjectNode();
		ObjectNode objVer = answer.putObject("ObjVer");
		objVer.put("Type", object.type);
		objVer.put("ID", object.id);
		objVer.put("Version", version.number);
		answer.put("Title", version.title);
		ArrayNode files = answer.putArray("Files");
		for (VaultFile file : version.files)
		{
			ObjectNode node = files.addObject();
			node.put("ID", file.id);
			node.put("Version", file.version);
			node.put("Name", file.name);
			node.put("Extension", file.extension);
			node.put("EscapedName", escape(file.name + (file.extension.isEmpty() ? "" : "." + file.extension)));
			node.put("Size", file.content.length);
		}
		answer.put("SingleFile", version.singleFile);
		answer.put("ObjectCheckedOut", checkedOut);
		answer.put("ObjectCheckedOutToThisUser", checkedOut && object.checkedOutTo.equals(user));
		answer.put("CheckedOutToUserName", checkedOut ? object.checkedOutTo : "");
		answer.put("Deleted", object.deleted);
		String extension = version.singleFile && version.files.size() == 1 ? version.files.get(0).extension : "";
		answer.put("EscapedTitleWithID",
				escape(version.title + " (ID " + object.id + ")" + (extension.isEmpty() ? "" : "." + extension)));
		answer.put("PathInIDView", object.type + "\\" + object.id + "\\" + (checkedOut ? "C" : "V") + "\\" + version.number);
		return answer;
	}

	private static String escape(String name)
	{
		return name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	/** The MFWAError fields, with the server's exception, its stack and its inner exceptions. */
	private ObjectNode error(int status, Exception e, HttpExchange exchange)
	{
		ObjectNode error = om.createObjectNode();
		error.put("Status", status);
		error.put("URL", exchange.getRequestURI().toString());
		error.put("Method", exchange.getRequestMethod());
		error.put("Message", e.getMessage());
		StringWriter stack = new StringWriter();
		e.printStackTrace(new PrintWriter(stack));
		error.put("Stack", stack.toString());
		error.put("Exception", exception(e));
		return error;
	}

	private ObjectNode exception(Throwable e)
	{
		ObjectNode exception = om.createObjectNode();
		exception.put("Name", e.getClass().getName());
		exception.put("Message", e.getMessage());
		exception.putNull("ErrorCode");
		ArrayNode stack = exception.putArray("Stack");
		for (StackTraceElement element : e.getStackTrace())
		{
			ObjectNode frame = stack.addObject();
			frame.put("FileName", element.getFileName());
			frame.put("ClassName", element.getClassName());
			frame.put("MethodName", element.getMethodName());
			frame.put("LineNumber", element.getLineNumber());
		}
		if (e.getCause() == null)
			exception.putNull("InnerException");
		else
			exception.put("InnerException", exception(e.getCause()));
		return exception;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read = in.read(buffer); read != -1; read = in.read(buffer))
			out.write(buffer, 0, read);
		return out.toByteArray();
	}
}
