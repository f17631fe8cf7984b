/*
 * Drops files, folders and file URIs into AppletDropListener.dropImpl and checks what reaches the
 * page and the vault. The stub page's card flags decide whether the card checks the new document
 * in, opens it or is cancelled. They are reset before every test, since one page is shared by
 * every test in the run.
 */
package com.talvira.mfwa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvira.mfwa.structs.AppletFile;
import com.talvira.mfwa.structs.ObjectVersion;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drops behind the licence check, which the vault server keeps in force: through dropImpl.
 */
public class DropTest
{
	private File folder;

	@BeforeClass
	public static void start() throws Exception
	{
		Fixture.start();
	}

	@Before
	public void setUp() throws Exception
	{
		Fixture.page.cardCheckIn = false;
		Fixture.page.cardOpen = false;
		Fixture.page.cardCancel = false;
		// A fresh folder for each test keeps names from clashing with earlier drops.
		folder = Files.createTempDirectory("drop").toFile();
	}

	private void drop(File... files) throws Exception
	{
		// dropImpl takes a list of dropped items; here it holds one item, the list of files.
		new AppletDropListener().dropImpl(new ArrayList<Object>(Collections.singletonList(Arrays.asList(files))));
	}

	@Test
	public void droppedFileBecomesADocumentWithItsLocalCopy() throws Exception
	{
		File file = Fixture.write(new File(folder, "notes.txt"), "some notes".getBytes());
		// The count is taken first, since the listing holds documents from every earlier test.
		int listed = Fixture.page.listing.size();

		drop(file);

		assertEquals(listed + 1, Fixture.page.listing.size());
		ObjectVersion document = Fixture.lastListed();
		assertEquals("notes", document.Title);
		assertTrue(document.ObjectCheckedOutToThisUser);
		File local = new AppletFile(document, document.Files[0]).getFile();
		assertArrayEquals("some notes".getBytes(), Files.readAllBytes(local.toPath()));
		// The card's window is closed when the card is done, which the page logs.
		assertTrue(Fixture.page.log.stream().anyMatch(line -> line.matches("card window \\d+ closed")));
	}

	@Test
	public void cardWithCheckInAndOpenStoresTheFileAndOpensIt() throws Exception
	{
		Fixture.page.cardCheckIn = true;
		Fixture.page.cardOpen = true;
		File file = Fixture.write(new File(folder, "budget.csv"), "1;2;3".getBytes());

		drop(file);

		ObjectVersion document = Fixture.lastListed();
		assertEquals("budget", document.Title);
		assertFalse(document.ObjectCheckedOut);
		assertArrayEquals("1;2;3".getBytes(), Fixture.content(document, 0));
		// An opened checked-in document is found by its escaped title with ID, not by the dropped
		// file's name.
		assertTrue(Fixture.opened(document.EscapedTitleWithID));
	}

	@Test
	public void fileNamedByAnEncodedUriBecomesADocument() throws Exception
	{
		File file = Fixture.write(new File(folder, "site photo.txt"), "photo".getBytes());

		// This drop carries the file as text: a URI with the space encoded and a trailing CRLF.
		// The title shows both were undone.
		new AppletDropListener().dropImpl(new ArrayList<Object>(Collections.singletonList("file://" + file.toURI().getRawPath() + "\r\n")));

		ObjectVersion document = Fixture.lastListed();
		assertEquals("site photo", document.Title);
		assertArrayEquals("photo".getBytes(), Files.readAllBytes(new AppletFile(document, document.Files[0]).getFile().toPath()));
	}

	@Test
	public void droppedFolderIsGatheredRecursively() throws Exception
	{
		Fixture.write(new File(folder, "a/b/deep.txt"), "deep".getBytes());

		// Only the nested file makes a document, and it is titled from its name.
		drop(folder);

		assertEquals("deep", Fixture.lastListed().Title);
	}

	@Test
	public void dropWithoutFilesOrWithCancelledCardCreatesNothing() throws Exception
	{
		File file = Fixture.write(new File(folder, "cancelled.txt"), "x".getBytes());
		int listed = Fixture.page.listing.size();
		int shown = Fixture.page.log.size();

		File empty = new File(folder, "empty");
		empty.mkdir();
		// An empty folder yields no files, so no card is shown.
		drop(empty);
		Fixture.page.cardCancel = true;
		drop(file);

		assertEquals(listed, Fixture.page.listing.size());
		// Neither drop adds a listing or a log line.
		assertEquals(shown, Fixture.page.log.size());
	}
}
