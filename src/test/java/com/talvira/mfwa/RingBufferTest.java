/*
 * Feeds streams made of content followed by its HmacSHA256 through a RingBuffer as a download loop
 * does. The tests then check what was written, what stayed in the buffer and how finalizeMAC
 * compares. download builds a fresh buffer and output each time, so the fields hold only the last
 * run.
 */
package com.talvira.mfwa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The rules that downloads rest on: the content passes through, the MAC that follows it is held
 * back and compared with the MAC of what was written.
 */
public class RingBufferTest
{
	private ByteArrayOutputStream written;
	private RingBuffer buffer;

	private static Mac mac() throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		// Each call gives a new Mac, so the buffer's MAC and the test's expected MAC share no
		// state.
		mac.init(new SecretKeySpec("session key 16 b".getBytes(), "HmacSHA256"));
		return mac;
	}

	/** Streams the bytes through a small buffer, a few bytes a read, as a download does. */
	private void download(byte[] stream) throws Exception
	{
		written = new ByteArrayOutputStream();
		buffer = new RingBuffer(100, mac());
		// Reads are capped at 7 bytes, so the MAC is split across reads and the 100-byte buffer
		// wraps many times.
		FilterInputStream network = new FilterInputStream(new ByteArrayInputStream(stream))
		{
			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 7));
			}
		};
		// The loop stops when readFromStream gives -1. 32 is the length of an HmacSHA256 result,
		// the tail the tests expect to stay in the buffer.
		while (buffer.readFromStream(network) > -1)
			buffer.writeToStream(written, 32);
	}

	private static byte[] concat(byte[] content, byte[] mac)
	{
		byte[] stream = Arrays.copyOf(content, content.length + mac.length);
		System.arraycopy(mac, 0, stream, content.length, mac.length);
		return stream;
	}

	@Test
	public void contentPassesAndTheTrailingMacMatches() throws Exception
	{
		byte[] content = new byte[1000];
		Arrays.fill(content, (byte) 'x');

		// 1000 content bytes plus a 32-byte MAC go in, and 1000 bytes should come out.
		download(concat(content, mac().doFinal(content)));

		assertArrayEquals(content, written.toByteArray());
		assertArrayEquals(buffer.finalizeMAC(), buffer.getAsBytes(false));
	}

	@Test
	public void changedContentDoesNotMatchTheMac() throws Exception
	{
		byte[] mac = mac().doFinal("sent".getBytes());

		// Only the case of one letter differs, so the lengths match and only the MAC can tell the
		// streams apart.
		download(concat("seNt".getBytes(), mac));

		assertArrayEquals(mac, buffer.getAsBytes(false));
		assertFalse(Arrays.equals(buffer.finalizeMAC(), buffer.getAsBytes(false)));
	}

	@Test
	public void streamShorterThanTheMacWritesNothing() throws Exception
	{
		// 5 bytes is fewer than the 32 of a MAC, so the test expects nothing passed on.
		download("short".getBytes());

		assertEquals(0, written.size());
		assertEquals(5, buffer.getAsBytes(true).length);
		assertEquals(0, buffer.getAsBytes(false).length);
	}
}
