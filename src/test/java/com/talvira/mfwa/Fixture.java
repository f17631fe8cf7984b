/*
 * Starts the stub vault server and browser once for all test classes. It gives tests helpers to
 * make vault documents, read a file's content as the server holds it, read the page's last
 * listing, wait for the opener, and write and read files. start is synchronized and returns early
 * once the server exists, so every test class can call it from @BeforeClass. The server, page and
 * applet it sets are shared by all later calls.
 */
package com.talvira.mfwa;

import static org.junit.Assert.assertEquals;

import com.talvira.mfwa.structs.FileUpload;
import com.talvira.mfwa.structs.ObjectCreationInfo;
import com.talvira.mfwa.structs.ObjectVersion;
import com.talvira.mfwa.structs.PropertyValue;
import com.talvira.mfwa.structs.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.UUID;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import stubs.Browser;
import stubs.Page;
import stubs.VaultServer;

/**
 * The vault server and the browser with the applet, started once for all tests, and the vault
 * content that tests work on.
 */
public class Fixture
{
	/**
	 * A new braced GUID for each run, used as the vault in the page address and the header string.
	 */
	static final String VAULT = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
	static final ObjectMapper om = new ObjectMapper()
			.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	static VaultServer server;
	static Page page;
	static Applet applet;

	static synchronized void start() throws Exception
	{
		if (server != null)
			return;
		// The opener's log is cleared, so opened() sees only files opened in this run.
		new File(System.getenv("OPENED_FILES")).delete();
		// Pointing user.home at a temporary folder under target keeps the applet's local vault
		// files out of the real home folder.
		System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "home").toAbsolutePath().toString());
		server = new VaultServer(0);
		URL address = new URL(server.getRoot(), "?auth=alice&vault=" + VAULT);
		page = new Browser(server.getRoot(), address, "x-active-vault=" + VAULT + ";x-extensions=MFWA", "session=test").getPage();
		// The browser's start of the applet set this through Applet.init.
		applet = AppletContext.getApplet();
	}

	/** Creates a document of one file with the given content, checked out to alice unless checked in. */
	static ObjectVersion create(boolean checkIn, String title, String extension, byte[] content) throws Exception
	{
		RESTOperations operations = new RESTOperations();
		FileUpload upload = new FileUpload();
		upload.Title = title;
		upload.Extension = extension;
		upload = operations.createUploadSession(upload);
		// The content goes up as a single first chunk, with the same session headers the applet
		// sends.
		HttpURLConnection chunk = (HttpURLConnection) new URL(server.getRoot(),
				"REST/files/upload/" + upload.UploadID + "?resumableChunkNumber=1").openConnection();
		chunk.setRequestMethod("POST");
		RESTHandler.setRequestHeaders(chunk);
		chunk.setDoOutput(true);
		try (OutputStream os = chunk.getOutputStream())
		{
			os.write(content);
		}
		assertEquals(200, chunk.getResponseCode());
		return operations.createObject(0, creationInfo(title, upload), checkIn);
	}

	static ObjectCreationInfo creationInfo(String title, FileUpload... files)
	{
		PropertyValue name = new PropertyValue();
		name.TypedValue = new TypedValue();
		name.TypedValue.Value = title;
		ObjectCreationInfo info = new ObjectCreationInfo();
		info.PropertyValues = new PropertyValue[] { name };
		info.Files = files;
		return info;
	}

	static FileUpload emptyFile(String title, String extension)
	{
		FileUpload file = new FileUpload();
		file.Title = title;
		file.Extension = extension;
		return file;
	}

	/** The content of a file of the version, as the vault server holds it. */
	static byte[] content(ObjectVersion version, int file) throws Exception
	{
		// initFileDownload(false) reuses the applet's session key when there is one, and its
		// encrypted form goes with the download.
		HttpURLConnection connection = new RESTOperations().downloadFile(version.ObjVer, version.Files[file],
				applet.initFileDownload(false));
		byte[] body = readAll(connection.getInputStream());
		// The server appends the HmacSHA256 of the content, which is 32 bytes, so a 5-byte file
		// arrives as 37 bytes and is cut back to 5.
		return Arrays.copyOf(body, body.length - 32);
	}

	/** The version that the page listed last. */
	static ObjectVersion lastListed() throws Exception
	{
		// Unknown properties are ignored by om, so extra fields in the page's entry do not fail
		// the read.
		return om.readValue(page.listing.get(page.listing.size() - 1), ObjectVersion.class);
	}

	/** Whether the desktop's opener (a recording stand-in in tests) was started on a file of that name. */
	static boolean opened(String name) throws Exception
	{
		File log = new File(System.getenv("OPENED_FILES"));
		// Up to 50 checks, 100 ms apart, or about five seconds, because the opener is a separate
		// process that FileOpener does not wait for.
		for (int i = 0; i < 50; i++)
		{
			if (log.exists() && Files.readAllLines(log.toPath()).stream().anyMatch(line -> line.endsWith(File.separator + name)))
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	static File write(File file, byte[] content) throws Exception
	{
		// Parent folders are made first, so tests can write to nested paths such as a/b/deep.txt.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	static byte[] readAll(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads until read returns -1, then closes the stream for the caller.
		for (int read = in.read(buffer); read != -1; read = in.read(buffer))
			out.write(buffer, 0, read);
		in.close();
		return out.toByteArray();
	}
}
