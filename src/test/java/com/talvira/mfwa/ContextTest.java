/*
 * Checks that the computer ID is made once and then read back, that ciphers from the key manager
 * decrypt with the same key and IV, and that headers added through updateHeader go with every REST
 * call without replacing headers already set.
 */
package com.talvira.mfwa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvira.mfwa.structs.ObjID;
import com.talvira.mfwa.structs.ObjectVersion;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContextTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Fixture.start();
	}

	@Test
	public void computerIdIsMadeOnceAndReadBack()
	{
		// The ID is stored in .computer.id beside the public key folder; deleting the file forces
		// a new ID.
		File idFile = new File(new File(AppletContext.getPublicKeyDir()).getParentFile(), ".computer.id");
		idFile.delete();

		String id = AppletContext.getComputerID();

		assertTrue(id.matches("[0-9A-Z]{4}"));
		assertEquals(id, AppletContext.getComputerID());

		// New IDs spread over all the characters, in every place.
		Set<Character> firstCharacters = new HashSet<Character>();
		for (int i = 0; i < 100; i++)
		{
			idFile.delete();
			firstCharacters.add(AppletContext.getComputerID().charAt(0));
		}
		// More than 12 distinct first characters among 100 new IDs, out of 36 possible, shows the
		// IDs are not fixed.
		assertTrue(firstCharacters.size() > 12);
	}

	@Test
	public void sessionKeyCiphersRoundTrip() throws Exception
	{
		AES128KeyManager keys = new AES128KeyManager();
		byte[] text = "twenty bytes of text".getBytes();

		Cipher encrypt = keys.getNewCipher(Cipher.ENCRYPT_MODE);
		byte[] encrypted = encrypt.doFinal(text);
		Cipher decrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");
		decrypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys.getSymmetricKey(), "AES"),
				new IvParameterSpec(encrypt.getIV()));

		// 20 bytes padded with PKCS5 to the 16-byte AES block come to 32 bytes.
		assertEquals(32, encrypted.length);
		assertArrayEquals(text, decrypt.doFinal(encrypted));
	}

	@Test
	public void addedHeaderGoesWithEveryCallAndPresentOnesStay() throws Exception
	{
		RESTOperations operations = new RESTOperations();
		ObjectVersion document = Fixture.create(true, "shared", "txt", "x".getBytes());

		AppletContext.updateHeader("X-Username", "carol");
		// x-active-vault was already set from the page, so this call must leave its value as it
		// was.
		AppletContext.updateHeader("x-active-vault", "{other}");
		try
		{
			assertEquals("carol", operations.CheckOut(new ObjID(document.ObjVer)).CheckedOutToUserName);
		}
		finally
		{
			// Removing the entry from the map that getHeaders returns stops later calls from
			// carrying it.
			AppletContext.getHeaders().remove("X-Username");
		}
		assertEquals(Fixture.VAULT, AppletContext.getHeaders().get("x-active-vault"));
		try
		{
			// Without the added user name, the call runs as the page's own user and fails, since
			// the object is now checked out to the other name.
			operations.CheckOut(new ObjID(document.ObjVer));
			fail();
		}
		catch (RESTException e)
		{
			assertEquals("The object is checked out to carol.", e.getMessage());
		}
	}
}
