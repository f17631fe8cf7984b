/*
 * Starts the desktop's handler for a file as a separate process and returns without waiting for
 * it, picking the command by the operating system that AppletContext reports.
 */
package com.talvira.mfwa;

import java.io.File;
import java.io.IOException;

/**
 * Opens a local file with the desktop's program for it.
 */
public class FileOpener
{
	public static void openFile(File file)
	{
		String path = file.getAbsolutePath();
		String[] command;
		switch (AppletContext.getOperatingSystem())
		{
			case WINDOWS:
				command = new String[] { "rundll32", "url.dll,FileProtocolHandler", path };
				break;
			case MAC:
				command = new String[] { "open", path };
				break;
			default:
				// Any system other than Windows and Mac falls to xdg-open.
				command = new String[] { "xdg-open", path };
		}
		try
		{
			new ProcessBuilder(command).start();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
}
