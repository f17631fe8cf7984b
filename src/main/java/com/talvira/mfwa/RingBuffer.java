package com.talvira.mfwa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Mac;

/**
 * A circular byte buffer between a download stream and the file it is written to. The bytes
 * written out are fed to the MAC; the bytes held back at the end are the MAC that the server sent
 * after the content.
 */
public class RingBuffer
{
	private byte[] buffer;
	private int start;
	private int count;
	private Mac mac;

	public RingBuffer(int size, Mac mac)
	{
		buffer = new byte[size];
		this.mac = mac;
	}

	/**
	 * Reads what fits into the free part that follows the buffered bytes.
	 * @return the number of bytes read, or -1 at the end of the stream
	 */
	public int readFromStream(InputStream is) throws IOException
	{
		int end = (start + count) % buffer.length;
		int free = Math.min(buffer.length - count, buffer.length - end);
		if (free == 0)
		{
			return 0;
		}
		int read = is.read(buffer, end, free);
		if (read > 0)
		{
			count += read;
		}
		return read;
	}

	/**
	 * Writes all but the last keep buffered bytes, and feeds them to the MAC.
	 */
	public void writeToStream(OutputStream os, int keep) throws IOException
	{
		while (count > keep)
		{
			int length = Math.min(count - keep, buffer.length - start);
			os.write(buffer, start, length);
			mac.update(buffer, start, length);
			start = (start + length) % buffer.length;
			count -= length;
		}
	}

	/**
	 * @return the MAC of all the bytes written
	 */
	public byte[] finalizeMAC()
	{
		return mac.doFinal();
	}

	/**
	 * @param remove whether the bytes are also removed from the buffer
	 * @return the bytes still held
	 */
	public byte[] getAsBytes(boolean remove)
	{
		byte[] bytes = new byte[count];
		for (int i = 0; i < count; i++)
		{
			bytes[i] = buffer[(start + i) % buffer.length];
		}
		if (remove)
		{
			count = 0;
		}
		return bytes;
	}
}
