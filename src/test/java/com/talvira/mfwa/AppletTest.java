/*
 * Checks that the applet started by the stub browser took its context from the page address,
 * header string and cookie, and that a document kept after a drop is checked in together with
 * later edits to its local copy.
 */
package com.talvira.mfwa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talvira.mfwa.structs.AppletFile;
import com.talvira.mfwa.structs.ObjectVersion;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class AppletTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Fixture.start();
	}

	@Test
	public void browserStartsTheApplet()
	{
		assertEquals(Fixture.VAULT, AppletContext.getVaultGUID());
		assertEquals("MFWA", AppletContext.getExtensions());
		assertEquals("session=test", AppletContext.getCookies());
		assertEquals("alice", AppletContext.getAuthenticationInfo().get("X-Authentication"));
		assertEquals(Fixture.VAULT, AppletContext.getAuthenticationInfo().get("X-Vault"));
		String vaultRoot = AppletContext.getVaultRootDir();
		// Fixture moved user.home into a temporary folder, so the vault root lies under it and
		// ends with the vault's GUID and an ID folder.
		assertTrue(vaultRoot.startsWith(System.getProperty("user.home") + File.separator));
		assertTrue(vaultRoot.endsWith(File.separator + Fixture.VAULT + File.separator + "ID" + File.separator));
		assertNotNull(Fixture.applet.jso);
		// The context hands out the same JSInterop as the applet's public field.
		assertSame(Fixture.applet.jso, AppletContext.getJSO());
		assertNotNull(Fixture.applet.getDropTarget());
	}

	@Test
	public void checkInOfAKeptDocumentUploadsItsLocalChanges() throws Exception
	{
		// With no check-in from the card, the dropped document stays checked out and is kept in
		// the applet's list.
		Fixture.page.cardCheckIn = false;
		File dropped = Fixture.write(new File(Files.createTempDirectory("drop").toFile(), "memo.txt"), "draft".getBytes());
		new AppletDropListener().dropImpl(new ArrayList<Object>(Collections.singletonList(Collections.singletonList(dropped))));
		ObjectVersion kept = Fixture.lastListed();
		File local = new AppletFile(kept, kept.Files[0]).getFile();
		// This change to the local copy after the drop is what checkIn must upload.
		Fixture.write(local, "final".getBytes());

		ObjectVersion checkedIn = Fixture.applet.checkIn(kept);

		assertFalse(checkedIn.ObjectCheckedOut);
		assertArrayEquals("final".getBytes(), Fixture.content(checkedIn, 0));
	}
}
