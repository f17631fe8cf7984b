/*
 * Static, application-wide context for one applet. `setApplet` runs first: it reads the applet's
 * codebase, the OS name, the `header` parameter and the page's query string. From these it derives
 * the working directories and the authentication headers. The getters then hand out these static
 * fields, and each returns null until `setApplet` has run. `getComputerID` also depends on
 * `rootDir` from `setApplet`, because it persists a random ID inside that directory.
 */
package com.talvira.mfwa;

import com.talvira.jsinterop.JSInterop;
import com.talvira.jsinterop.MFUtilities;
import com.talvira.mfwa.structs.AppletFile;
import com.talvira.mfwa.structs.AppletObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AppletContext
{
	public static enum OS
	{
		WINDOWS, MAC, LINUX
	};

	/**
	 * Set true only as the last step of a completed `setApplet`, so it stays false if parsing or
	 * path checks throw.
	 */
	private static boolean m_initialized;
	private static Applet applet;
	private static URI codebase;
	private static OS operatingSystem;
	private static String vaultGUID;
	private static String cookie;
	private static String rootDir;
	private static String vaultRootDir;
	private static String m_publicKeyDir;
	private static Map<String, String> queryParameters;
	private static Map<String, String> authInfo;
	private static Map<String, String> headers;
	private static String extensions;

	public static void setApplet(Applet applet) throws URISyntaxException
	{
		// Passing the same applet again does nothing, so the context is parsed only once per
		// applet instance.
		if (AppletContext.applet == applet)
		{
			return;
		}

		AppletContext.applet = applet;
		String homePath = System.getProperty("user.home");
		codebase = applet.getCodeBase().toURI();

		String osName = System.getProperty("os.name").toLowerCase();
		// Any OS name containing neither "windows" nor "mac" is treated as LINUX.
		if (osName.contains("windows"))
			operatingSystem = OS.WINDOWS;
		else if (osName.contains("mac"))
			operatingSystem = OS.MAC;
		else
			operatingSystem = OS.LINUX;

		// Parse parameters
		cookie = applet.getParameter("header.cookie");
		// Headers must be parsed before the directories are built, because the vault GUID comes
		// from the `x-active-vault` header.
		headers = parseHeaderParameters();
		vaultGUID = headers.get("x-active-vault");
		extensions = headers.get("x-extensions");

		rootDir = homePath + File.separator + ".MFilesTemp" + File.separator;
		// The GUID is checked to be a single path component, so the vault directory stays directly
		// under `rootDir`.
		vaultRootDir = rootDir + requireSingleDirectoryName(getVaultGUID()) + File.separator + "ID" + File.separator;
		m_publicKeyDir = rootDir + "PublicKeys" + File.separator;

		queryParameters = parseQueryParameters();
		authInfo = new HashMap<String, String>();
		// A query `auth` value takes precedence, so username and password are ignored when it is
		// present. For example, `?auth=T&username=u&password=p` yields only `X-Authentication`.
		// `windowsuser` and `domain` are used only in the username/password branch.
		if (queryParameters.containsKey("auth"))
		{
			authInfo.put("X-Authentication", queryParameters.get("auth"));
			if (queryParameters.containsKey("vault"))
			{
				authInfo.put("X-Vault", queryParameters.get("vault"));
			}
		}
		else if (queryParameters.containsKey("username") &&
				 queryParameters.containsKey("password"))
		{
			authInfo.put("X-Username", queryParameters.get("username"));
			authInfo.put("X-Password", queryParameters.get("password"));
			if (queryParameters.containsKey("vault"))
			{
				authInfo.put("X-Vault", queryParameters.get("vault"));
			}
			if (queryParameters.containsKey("windowsuser"))
			{
				authInfo.put("X-WindowsUser", queryParameters.get("windowsuser"));
			}
			if (queryParameters.containsKey("domain"))
			{
				authInfo.put("X-Domain", queryParameters.get("domain"));
			}
		}

		m_initialized = true;
	}

	public static URI getCodebase()
	{
		return codebase;
	}

	public static OS getOperatingSystem()
	{
		return operatingSystem;
	}

	public static String getVaultGUID()
	{
		return vaultGUID;
	}

	public static String getExtensions()
	{
		return extensions;
	}

	public static JSInterop getJSO()
	{
		return applet.jso;
	}

	public static void AddNewAppletObject(AppletObject appletObject)
	{
		applet.addNewAppletObject(appletObject);
	}

	public static String getVaultRootDir()
	{
		return vaultRootDir;
	}

	public static Applet getApplet()
	{
		return applet;
	}

	public static String getPublicKeyDir()
	{
		return m_publicKeyDir;
	}

	public static boolean getInitialized()
	{
		return m_initialized;
	}

	public static String getCookies()
	{
		return cookie;
	}

	public static Map<String, String> getQueryParameters()
	{
		return queryParameters;
	}

	public static Map<String, String> getHeaders()
	{
		return headers;
	}

	public static Map<String, String> getAuthenticationInfo()
	{
		return authInfo;
	}

	/**
	 * Only adds headers that are not yet present, so parsed values are never overwritten. It does
	 * nothing before `setApplet` (when `headers` is null) or when the name is null. Parsed keys
	 * are lowercased, so a mixed-case name will not match them.
	 */
	public static void updateHeader(String name, String value)
	{
		if (name != null)
		{
			if (headers != null && !headers.containsKey(name))
			{
				headers.put(name, value);
			}
		}
	}

	public static final String ID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final int ID_LENGTH = 4;

	public static String getComputerID()
	{
		String id = null;
		File idFile = new File(rootDir, ".computer.id");

		boolean idFileExists;
		try
		{
			EnsureDirectoryExists(rootDir);
			// `createNewFile` returns false when the file already exists. This one call both
			// detects an existing ID and reserves the file for a new one.
			idFileExists = !idFile.createNewFile();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return "0";
		}

		if (!idFileExists)
		{
			try
			{
				// Build a random ID of ID_LENGTH characters taken from ID_CHARS.
				Random rnd = new Random();
				// Encodes the number in base 36 and keeps only its lowest `ID_LENGTH` digits,
				// filling the array from the right. For example, 1295 gives 35 ('Z'), then 35
				// ('Z'), then 0 and 0, producing "00ZZ".
				long number = Math.abs(rnd.nextInt());
				char[] charArr = new char[ID_LENGTH];
				for (int i = 0; i < ID_LENGTH; ++i)
				{
					int index = (int) (number % ID_CHARS.length());
					// Subtracting the remainder first makes the division exact, so the result
					// equals integer division by 36.
					number = (number - index) / ID_CHARS.length();
					charArr[ID_LENGTH - i - 1] = ID_CHARS.charAt(index);
				}

				id = new String(charArr);

				FileOutputStream outputChannel;
				try
				{
					outputChannel = new FileOutputStream(idFile);
				}
				catch (FileNotFoundException e)
				{
					// This should never happen as the file has just been created.
					throw JSInterop.fatal(e);
				}

				try
				{
					outputChannel.write(id.getBytes());
					outputChannel.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					AppletFile.closeStream(outputChannel);
					// Removing the file makes the next call generate a fresh ID instead of reading
					// a partial one.
					idFile.delete(); // clean up
					return "0";
				}
			}
			catch (Exception e)
			{
				idFile.delete(); // clean up
				throw new RuntimeException(e);
			}
		}
		else
		{
			FileInputStream fis;
			try
			{
				fis = new FileInputStream(idFile);
			}
			catch (FileNotFoundException e)
			{
				// This should never happen as we explicitly check for its existence.
				throw JSInterop.fatal(e);
			}

			// The whole file is read in one call, and a short read counts as failure, so the
			// method returns "0".
			byte[] buffer = new byte[(int) idFile.length()];
			try
			{
				int realRead = fis.read(buffer, 0, buffer.length);
				if (realRead != idFile.length())
				{
					throw new IOException(String.format("The file contains %d bytes but only %d were read.", buffer.length, realRead));
				}
			}
			catch (IOException e)
			{
				System.err.println("COULD NOT READ EXISTING COMPUTER ID");
				e.printStackTrace();
				return "0";
			}
			finally
			{
				AppletFile.closeStream(fis);
			}

			// Decoding uses the platform default charset, the same one `getBytes` used when the ID
			// was written.
			id = new String(buffer, 0, buffer.length);
		}

		MFUtilities.println(id);
		return id;
	}

	/**
	 * Rejects names that would leave the parent directory. For example, "a/b" fails because
	 * `getName()` is "b". A null name is passed through unchanged.
	 */
	private static String requireSingleDirectoryName(String name)
	{
		if (name != null && (name.equals(".") || name.equals("..") || !new File(name).getName().equals(name)))
			throw new IllegalArgumentException("Invalid vault identifier: " + name);
		return name;
	}

	private static void EnsureDirectoryExists(String dirPath) throws IOException
	{
		File dir = new File(dirPath);
		// A plain file already at this path fails with `IllegalArgumentException`. A failed
		// `mkdirs` fails with `IOException`.
		if (dir.exists() && !dir.isDirectory())
			throw new IllegalArgumentException("The specified path is not a dirextory: " + dir.getAbsolutePath());

		if (!dir.exists() && !dir.mkdirs())
			throw new IOException("Unable to create directory: " + dir.getAbsolutePath());
	}

	/**
	 * Splits the document URL's query on '&' and each pair at its first '='. Keys are lowercased
	 * and values are kept raw, without URL decoding. For example, "Auth=x=y&Flag" gives {auth:
	 * "x=y", flag: ""}. A repeated key keeps its last value.
	 */
	private static Map<String, String> parseQueryParameters()
	{
		Map<String, String> map = new HashMap<String, String>();
		URL url = applet.getDocumentBase();
		String query = url.getQuery();
		if (query == null)
		{
			return map;
		}

		String[] queryParts = query.split("&");
		for (String part : queryParts)
		{
			int keyEnd = part.indexOf('=');
			if (keyEnd < 0)
			{
				map.put(part.toLowerCase(), "");
			}
			else
			{
				map.put(part.substring(0, keyEnd).toLowerCase(),
						part.substring(keyEnd + 1));
			}
		}

		return map;
	}

	/**
	 * Uses the same splitting as the query parser, but on ';' over the `header` applet parameter.
	 * No trimming is done, so "a=1; b=2" yields the key " b".
	 */
	private static Map<String, String> parseHeaderParameters()
	{
		Map<String, String> map = new HashMap<String, String>();
		String headers = applet.getParameter("header");
		if (headers == null)
		{
			return map;
		}

		String[] headerParts = headers.split(";");
		for (String header : headerParts)
		{
			int keyEnd = header.indexOf('=');
			if (keyEnd < 0)
			{
				map.put(header.toLowerCase(), "");
			}
			else
			{
				map.put(header.substring(0, keyEnd).toLowerCase(),
						header.substring(keyEnd + 1));
			}
		}

		return map;
	}
}
