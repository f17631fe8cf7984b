/*
 * Tests the local-file side of vault objects against the shared fixture server and page. Each test
 * creates vault content through Fixture, acts on it through AppletObject, and then checks the
 * local files, the server's content or the page's log. Paths of local copies come from AppletFile,
 * so the tests look where the code writes a version's files.
 */
package com.talvira.mfwa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvira.mfwa.structs.AppletFile;
import com.talvira.mfwa.structs.AppletObject;
import com.talvira.mfwa.structs.ObjectVersion;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The local files of vault objects: download and open, copy, locks, upload, clean-up and moves.
 */
public class AppletFileTest
{
	/**
	 * JUnit makes a new test instance for each test, so each test gets its own RESTOperations.
	 */
	private final RESTOperations operations = new RESTOperations();

	@BeforeClass
	public static void start() throws Exception
	{
		Fixture.start();
	}

	private static byte[] random(int size)
	{
		byte[] bytes = new byte[size];
		// Seeding with the size makes the bytes the same on every run for that size, so a failure
		// repeats.
		new Random(size).nextBytes(bytes);
		return bytes;
	}

	private static File local(ObjectVersion version, int file)
	{
		return new AppletFile(version, version.Files[file]).getFile();
	}

	@Test
	public void openDownloadsTheFileChecksItsMacAndOpensIt() throws Exception
	{
		byte[] content = random(1200 * 1024);
		ObjectVersion document = Fixture.create(true, "drawing", "bin", content);

		// openFile takes the file's id as a string and downloads into the same local path that
		// local() reads below; the log lines are the page's record of that transfer.
		new AppletObject(document).openFile(document.Files[0].GetIdAsString());

		File local = local(document, 0);
		assertArrayEquals(content, Files.readAllBytes(local.toPath()));
		assertTrue(Fixture.page.log.stream().anyMatch(line -> line.matches("transfer \\d+: download drawing.bin")));
		assertTrue(Fixture.page.log.stream().anyMatch(line -> line.matches("transfer \\d+: done")));
		// opened() polls the opener's log, since the opener runs as its own process.
		assertTrue(Fixture.opened(local.getName()));
	}

	@Test
	public void makeCopyPutsTheFileIntoTheTargetVersion() throws Exception
	{
		ObjectVersion source = Fixture.create(true, "source", "txt", "original".getBytes());
		ObjectVersion target = Fixture.create(false, "target", "txt", new byte[0]);

		// The copy lands in the target's local file, so the check reads the local path and not the
		// server.
		new AppletObject(source).MakeCopy(source.Files[0].ID, target);

		assertArrayEquals("original".getBytes(), Files.readAllBytes(local(target, 0).toPath()));
	}

	@Test
	public void lockHoldsTheLocalFilesUntilRemoved() throws Exception
	{
		ObjectVersion document = Fixture.create(false, "locked", "txt", new byte[0]);
		File file = Fixture.write(local(document, 0), "text".getBytes());
		AppletObject object = new AppletObject(document);

		object.acquireLock();
		try (FileChannel channel = new RandomAccessFile(file, "rw").getChannel())
		{
			try
			{
				// Within one JVM, tryLock on a region this process already locks throws
				// OverlappingFileLockException, so the exception shows the object holds the lock.
				channel.tryLock();
				fail();
			}
			catch (OverlappingFileLockException e)
			{
				// held by the object
			}
			object.removeLock();
			// Once removeLock has run, the same channel can take the lock.
			FileLock lock = channel.tryLock();
			assertTrue(lock.isValid());
			lock.release();
		}
	}

	@Test
	public void modifiedFileIsUploadedInChunksAndCommitted() throws Exception
	{
		ObjectVersion document = Fixture.create(false, "large", "bin", new byte[0]);
		byte[] content = random(1100 * 1024);
		Fixture.write(local(document, 0), content);
		AppletObject object = new AppletObject(document);

		object.acquireLock();
		object.uploadModifiedFiles();
		object.uploadModifiedFiles(); // nothing changed since the upload
		object.removeLock();

		assertArrayEquals(content, Fixture.content(document, 0));
		// Both 45% and 90% must be logged, so progress is reported during the upload and not only
		// at its end.
		assertTrue(Fixture.page.log.stream().anyMatch(line -> line.matches("transfer \\d+: 45%"))
				&& Fixture.page.log.stream().anyMatch(line -> line.matches("transfer \\d+: 90%")));
		// A single upload line shows that the second call found nothing modified.
		assertEquals(1, Fixture.page.log.stream().filter(line -> line.matches("transfer \\d+: upload large.bin")).count());
	}

	@Test
	public void tempFilesAndCheckedOutFoldersAreRemoved() throws Exception
	{
		ObjectVersion checkedOut = Fixture.create(false, "temp", "txt", new byte[0]);
		File checkedOutFile = Fixture.write(local(checkedOut, 0), "edited".getBytes());
		ObjectVersion checkedIn = operations.CheckIn(checkedOut.ObjVer);
		File checkedInFile = Fixture.write(local(checkedIn, 0), "viewed".getBytes());

		// Only the checked-out version's own folder goes; its parent stays.
		new AppletObject(checkedIn).cleanCheckedoutDirs();
		assertFalse(checkedOutFile.getParentFile().exists());
		assertTrue(checkedOutFile.getParentFile().getParentFile().exists());

		new AppletObject(checkedIn).removeTempFiles();
		assertFalse(checkedInFile.exists());
	}

	@Test
	public void localFilesMoveWithTheObjectsLocation() throws Exception
	{
		ObjectVersion single = Fixture.create(false, "moved", "txt", new byte[0]);
		File singleFile = Fixture.write(local(single, 0), "one".getBytes());
		// A two-file object, so that moving more than one file is covered.
		ObjectVersion multi = operations.createObject(0, Fixture.creationInfo("Moved pair",
				Fixture.emptyFile("first", "txt"), Fixture.emptyFile("second", "txt")), false);
		File first = Fixture.write(local(multi, 0), "1st".getBytes());
		File second = Fixture.write(local(multi, 1), "2nd".getBytes());
		ObjectVersion singleCheckedIn = operations.CheckIn(single.ObjVer);
		ObjectVersion multiCheckedIn = operations.CheckIn(multi.ObjVer);

		// Each checked-in version takes over the local files of the checked-out version it came
		// from.
		new AppletObject(singleCheckedIn).updateLocationFrom(new AppletObject(single));
		new AppletObject(multiCheckedIn).updateLocationFrom(new AppletObject(multi));

		assertArrayEquals("one".getBytes(), Files.readAllBytes(local(singleCheckedIn, 0).toPath()));
		assertArrayEquals("1st".getBytes(), Files.readAllBytes(local(multiCheckedIn, 0).toPath()));
		assertArrayEquals("2nd".getBytes(), Files.readAllBytes(local(multiCheckedIn, 1).toPath()));
		assertFalse(singleFile.exists());
		assertFalse(first.getParentFile().exists());
		assertFalse(second.exists());
		// The check-in is expected to keep the version number of the checked-out version.
		assertEquals(multiCheckedIn.ObjVer.Version, multi.ObjVer.Version);
	}
}
