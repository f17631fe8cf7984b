/*
 * Runs RESTOperations against the vault server that Fixture starts. The tests check the version
 * numbers, check-out state and flags that the server answers after each operation, and the errors
 * it sends back. Each test makes its own objects, so no test depends on the order in which they
 * run.
 */
package com.talvira.mfwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvira.mfwa.structs.ObjID;
import com.talvira.mfwa.structs.ObjectVersion;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class RESTOperationsTest
{
	private final RESTOperations operations = new RESTOperations();

	@BeforeClass
	public static void start() throws Exception
	{
		Fixture.start();
	}

	/**
	 * Two empty files, "left" then "right". The last argument false leaves the object checked out,
	 * so the tests can delete and rename in it without a check-out of their own.
	 */
	private ObjectVersion twoFileDocument() throws Exception
	{
		return operations.createObject(0, Fixture.creationInfo("Pair", Fixture.emptyFile("left", "txt"),
				Fixture.emptyFile("right", "txt")), false);
	}

	@Test
	public void checkOutCheckInAndUndoCheckOut() throws Exception
	{
		// true creates the object checked in, at version 1.
		ObjectVersion created = Fixture.create(true, "cycle", "txt", "v1".getBytes());
		assertFalse(created.ObjectCheckedOut);

		// The first check-out makes version 2.
		ObjectVersion checkedOut = operations.CheckOut(new ObjID(created.ObjVer));
		assertEquals(2, checkedOut.ObjVer.Version);
		assertTrue(checkedOut.ObjectCheckedOutToThisUser);
		// The check-in closes version 2 rather than adding a version.
		ObjectVersion checkedIn = operations.CheckIn(checkedOut.ObjVer);
		assertEquals(2, checkedIn.ObjVer.Version);
		// Equal versions and IDs, each read anew, find each other in hash sets.
		assertEquals(1, new HashSet<Object>(Arrays.asList(checkedOut, checkedIn)).size());
		assertEquals(1, new HashSet<Object>(Arrays.asList(new ObjID(created.ObjVer), new ObjID(checkedIn.ObjVer))).size());

		// The second check-out makes version 3, and undoing it drops that version again, which
		// leaves 2.
		ObjectVersion again = operations.CheckOut(new ObjID(created.ObjVer));
		ObjectVersion undone = operations.UndoCheckout(again.ObjVer);
		assertEquals(2, undone.ObjVer.Version);
		assertFalse(undone.ObjectCheckedOut);

		// Another user's check-out is undone only by force.
		ObjectVersion bobs = new RESTHandler().doMethod("/REST/objects/0/" + created.ObjVer.ID + "/checkout.aspx",
				RESTHandler.HTTPMethod.GET, null, ObjectVersion.class, Collections.singletonMap("X-Username", "bob"));
		// RESTHandler is called directly so the check-out is made as the user bob, through the
		// X-Username header.
		assertEquals("bob", bobs.CheckedOutToUserName);
		try
		{
			operations.UndoCheckout(bobs.ObjVer);
			fail();
		}
		catch (RESTException e)
		{
			assertEquals("The object is checked out to bob.", e.getMessage());
		}
		assertFalse(operations.ForceUndoCheckout(bobs.ObjVer).ObjectCheckedOut);
	}

	@Test
	public void deleteFileAndObject() throws Exception
	{
		ObjectVersion pair = twoFileDocument();

		// Files[0] is "left", so "right" remains as the only file.
		ObjectVersion oneLeft = operations.DeleteFile(pair.ObjVer, pair.Files[0]);
		assertEquals(1, oneLeft.Files.length);
		assertEquals("right", oneLeft.Files[0].Name);
		assertTrue(operations.DeleteObject(new ObjID(pair.ObjVer)).Deleted);
	}

	@Test
	public void renameFileAndObject() throws Exception
	{
		ObjectVersion pair = twoFileDocument();

		// Files[1] is "right", and the answer lists it under its new name at the same index.
		assertEquals("middle", operations.RenameFile(pair.ObjVer, pair.Files[1], "middle").Files[1].Name);
		assertEquals("Renamed", operations.RenameObject(pair.ObjVer, "Renamed").Title);
	}

	@Test
	public void singleFileOnlyWithOneFile() throws Exception
	{
		ObjectVersion single = Fixture.create(false, "single", "txt", "1".getBytes());
		assertTrue(single.SingleFile);
		// A single-file title with ID carries that file's extension, for example "single (ID
		// 7).txt" for ID 7.
		assertEquals("single (ID " + single.ObjVer.ID + ").txt", single.EscapedTitleWithID);

		// The object starts single-file because it was created with one file, and these calls flip
		// the flag both ways on the same object.
		assertFalse(operations.SetMultiFileObject(single.ObjVer).SingleFile);
		assertTrue(operations.SetSingleFileObject(single.ObjVer).SingleFile);
		try
		{
			// A separate two-file object cannot be made single-file, and the refusal arrives as
			// status 400 in the error.
			operations.SetSingleFileObject(twoFileDocument().ObjVer);
			fail();
		}
		catch (RESTException e)
		{
			assertEquals(400, e.getMFWAError().Status);
		}
	}

	@Test
	public void sessionNamePublicKeyAndLicence() throws Exception
	{
		assertEquals("DESK-7", operations.setComputerName("DESK-7").Value);
		// The key arrives Base64-encoded in X.509 form, and building an RSA key from it checks
		// that it is well formed.
		byte[] key = Base64.getDecoder().decode(operations.getPublicKey().Value);
		assertNotNull(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
		// The server's session info answers false for license modifications.
		assertFalse(operations.isReadOnlyAccess().LicenseAllowsModifications);
	}

	@Test
	public void serverErrorArrivesWithTheServersMessageStackAndInnerException() throws Exception
	{
		// Checked in at creation, so the CheckIn below has no check-out to close.
		ObjectVersion checkedIn = Fixture.create(true, "closed", "txt", "1".getBytes());
		try
		{
			operations.CheckIn(checkedIn.ObjVer);
			fail();
		}
		catch (RESTException e)
		{
			assertEquals("The object is not checked out to you.", e.getMessage());
			assertEquals(403, e.getMFWAError().Status);
			// The exception's stack is the one the server sent with its error, not the client's
			// own stack.
			assertEquals("stubs.VaultServer", e.getStackTrace()[0].getClassName());
			assertEquals("VaultServer.java", e.getStackTrace()[0].getFileName());
		}
		try
		{
			// The server cannot read this key, so it answers 400 with a failure that wraps the
			// error raised while reading the key. That inner exception arrives as the cause,
			// itself a RESTException.
			operations.downloadFile(checkedIn.ObjVer, checkedIn.Files[0], "AAAA");
			fail();
		}
		catch (RESTException e)
		{
			assertEquals("The X-HMac key could not be read.", e.getMessage());
			assertTrue(e.getCause() instanceof RESTException);
			assertNotNull(e.getCause().getMessage());
		}
	}
}
