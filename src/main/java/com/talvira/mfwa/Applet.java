package com.talvira.mfwa;

import com.talvira.jsinterop.ErrorReporter;
import com.talvira.jsinterop.JSInterop;
import com.talvira.mfwa.structs.AppletObject;
import com.talvira.mfwa.structs.ObjectVersion;

import java.awt.Color;
import java.awt.dnd.DropTarget;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The applet that the web access page embeds. It takes files dropped on it, and the page's
 * JavaScript calls its public methods through JSInterop.
 */
public class Applet extends java.applet.Applet
{
	private static final long serialVersionUID = 1L;

	private static final Color ACTIVE_BACKGROUND = new Color(0xD6, 0xE8, 0xFF);

	/** The page reaches the applet through this field, as LiveConnect does. */
	public JSInterop jso;

	/** Dropped documents that were not checked in. */
	private ArrayList<AppletObject> newAppletObjects = new ArrayList<AppletObject>();

	/** The session key of the downloads. */
	private AES128KeyManager keyManager;

	@Override
	public void init()
	{
		try
		{
			AppletContext.setApplet(this);
		}
		catch (URISyntaxException e)
		{
			throw JSInterop.fatal(e);
		}
		jso = new JSInterop(this, new ErrorReporter()
		{
			@Override
			public void report(Exception e)
			{
				Error.report(e);
			}
		}, this);
		new DropTarget(this, new AppletDropListener());
	}

	/**
	 * Highlights the background while files are dragged over the applet; false restores it.
	 */
	public void setBackgroundActive(boolean active)
	{
		setBackground(active ? ACTIVE_BACKGROUND : null);
	}

	public void addNewAppletObject(AppletObject appletObject)
	{
		synchronized (newAppletObjects)
		{
			newAppletObjects.add(appletObject);
		}
	}

	/**
	 * Uploads the modified local files of the version under a lock and checks it in. A dropped
	 * document that was kept is used, with its local files, and forgotten once checked in.
	 */
	public ObjectVersion checkIn(ObjectVersion version) throws Exception
	{
		AppletObject appletObject = null;
		synchronized (newAppletObjects)
		{
			for (AppletObject kept : newAppletObjects)
			{
				if (kept.getObjectVersion().equals(version))
				{
					appletObject = kept;
					break;
				}
			}
		}
		if (appletObject == null)
		{
			appletObject = new AppletObject(version);
		}

		appletObject.acquireLock();
		try
		{
			appletObject.uploadModifiedFiles();
		}
		finally
		{
			appletObject.removeLock();
		}
		ObjectVersion checkedIn = new RESTOperations().CheckIn(version.ObjVer);
		synchronized (newAppletObjects)
		{
			newAppletObjects.remove(appletObject);
		}
		return checkedIn;
	}

	/**
	 * Starts a download session: returns the session key, RSA-encrypted with the server's public key
	 * and base64-encoded, for the X-HMac header; null when the download cannot be started.
	 */
	public String initFileDownload(boolean newKey)
	{
		try
		{
			if (newKey || keyManager == null)
			{
				keyManager = new AES128KeyManager();
			}
			String serverKey = new RESTOperations().getPublicKey().Value;
			PublicKey publicKey = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(serverKey)));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			return Base64.getEncoder().encodeToString(cipher.doFinal(keyManager.getSymmetricKey()));
		}
		catch (Exception e)
		{
			Error.report(e);
			return null;
		}
	}

	/**
	 * A new HmacSHA256 MAC keyed with the download session key.
	 */
	public Mac getDownloadMAC() throws GeneralSecurityException
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(keyManager.getSymmetricKey(), "HmacSHA256"));
		return mac;
	}
}
