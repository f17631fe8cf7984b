package com.talvira.mfwa;

/**
 * Shows the text of a transfer ("name: 45%") in the browser's status line.
 */
public class AppletTextManager
{
	private Applet applet;

	public AppletTextManager(Applet applet, String text)
	{
		this.applet = applet;
		setText(text);
	}

	public void setText(String text)
	{
		applet.showStatus(text);
	}

	/**
	 * Clears the status line once the transfer is over.
	 */
	public void cleanup()
	{
		applet.showStatus("");
	}
}
