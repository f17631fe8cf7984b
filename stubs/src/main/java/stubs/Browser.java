/*
 * Stand-in for the browser window that hosts the applet. It loads com.talvira.mfwa.Applet as a
 * browser would: an AppletStub whose code base is the vault server's root, whose document base is
 * the page address with its query, and whose parameters "header" and "header.cookie" come from the
 * command line; an AppletContext whose showStatus shows the text in a status line under the applet.
 * The page behind the window is a stubs.Page. Page calls into the applet are read from standard
 * input, one a line: <method> <JSON array of JSON-encoded arguments>.
 *
 * Usage: Browser <server root URL> <page address> [--header=...] [--cookie=...]
 *                [--check-in] [--open] [--cancel]   (the last three set the metadata card)
 */
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Browser extends Frame implements AppletStub, AppletContext
{
	private static final long serialVersionUID = 1L;

	private final URL codeBase;
	private final URL documentBase;
	private final Map<String, String> parameters = new HashMap<String, String>();
	private final Label status = new Label();
	private final Applet applet;
	private final Page page;

	public Browser(URL codeBase, URL documentBase, String header, String cookie) throws Exception
	{
		super("Vault access");
		this.codeBase = codeBase;
		this.documentBase = documentBase;
		parameters.put("header", header);
		parameters.put("header.cookie", cookie);
		String vault = null;
		for (String part : header.split(";"))
		{
			if (part.toLowerCase().startsWith("x-active-vault="))
				vault = part.substring(part.indexOf('=') + 1);
		}
		applet = (Applet) Class.forName("com.talvira.mfwa.Applet").newInstance();
		page = new Page(codeBase, documentBase, vault, applet);
		applet.setStub(this);
		add(applet, BorderLayout.CENTER);
		add(status, BorderLayout.SOUTH);
		setSize(480, 320);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				System.exit(0);
			}
		});
		applet.init();
		applet.start();
		setVisible(true);
	}

	public Page getPage()
	{
		return page;
	}

	public static void main(String[] args) throws Exception
	{
		String header = "";
		String cookie = "";
		List<String> options = Arrays.asList(args);
		for (String option : options)
		{
			if (option.startsWith("--header="))
				header = option.substring("--header=".length());
			else if (option.startsWith("--cookie="))
				cookie = option.substring("--cookie=".length());
		}
		Browser browser = new Browser(new URL(args[0]), new URL(args[1]), header, cookie);
		browser.page.cardCheckIn = options.contains("--check-in");
		browser.page.cardOpen = options.contains("--open");
		browser.page.cardCancel = options.contains("--cancel");

		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line = input.readLine(); line != null; line = input.readLine())
		{
			line = line.trim();
			if (line.isEmpty())
				continue;
			int space = line.indexOf(' ');
			String method = space < 0 ? line : line.substring(0, space);
			System.out.println("page call " + browser.page.invoke(method, space < 0 ? "[]" : line.substring(space + 1)) + ": " + method);
		}
	}

	// AppletStub

	@Override
	public boolean isActive()
	{
		return true;
	}

	@Override
	public URL getDocumentBase()
	{
		return documentBase;
	}

	@Override
	public URL getCodeBase()
	{
		return codeBase;
	}

	@Override
	public String getParameter(String name)
	{
		return parameters.get(name);
	}

	@Override
	public AppletContext getAppletContext()
	{
		return this;
	}

	@Override
	public void appletResize(int width, int height)
	{
	}

	// AppletContext

	@Override
	public void showStatus(String text)
	{
		status.setText(text);
		if (text != null && !text.isEmpty())
			System.out.println("status: " + text);
	}

	@Override
	public AudioClip getAudioClip(URL url)
	{
		return null;
	}

	@Override
	public Image getImage(URL url)
	{
		return null;
	}

	@Override
	public Applet getApplet(String name)
	{
		return applet;
	}

	@Override
	public Enumeration<Applet> getApplets()
	{
		return Collections.enumeration(Collections.singletonList(applet));
	}

	@Override
	public void showDocument(URL url)
	{
	}

	@Override
	public void showDocument(URL url, String target)
	{
	}

	@Override
	public void setStream(String key, InputStream stream)
	{
	}

	@Override
	public InputStream getStream(String key)
	{
		return null;
	}

	@Override
	public Iterator<String> getStreamKeys()
	{
		return Collections.<String>emptyList().iterator();
	}
}
