package com.talvira.mfwa;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Reports an exception to the user.
 */
public class Error
{
	/**
	 * Prints the stack trace and shows the message in an error dialog on the applet. The dialog is
	 * shown on the event thread, so the caller is not blocked.
	 */
	public static void report(final Exception e)
	{
		e.printStackTrace();
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				String message = e.getMessage() != null ? e.getMessage() : e.toString();
				JOptionPane.showMessageDialog(AppletContext.getApplet(), message, "Error", JOptionPane.ERROR_MESSAGE);
			}
		});
	}
}
