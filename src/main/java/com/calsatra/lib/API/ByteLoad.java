package com.calsatra.lib.API;

/**
 * One binary part of a multipart upload. Its bytes are written raw after the part headers.
 */
public class ByteLoad
{

	private byte[] mByteload;
	private String mName;
	private String mFilename;

	/**
	 * @param name
	 * Nullable. If name is null field name will be filename.
	 * @param bytes
	 * Not nullable
	 * @param filename
	 * Not nullable
	 */
	public ByteLoad(String name, byte[] bytes, String filename)
	{
		if (bytes == null)
		{
			throw new IllegalArgumentException("bytes should not be null");
		}
		if (filename == null)
		{
			throw new IllegalArgumentException("filename should not be null");
		}

		mName = name;
		mByteload = bytes;
		mFilename = filename;
	}

	/**
	 * @param bytes
	 * Not nullable
	 * @param filename
	 * Not nullable
	 */
	public ByteLoad(byte[] bytes, String filename)
	{
		this(null, bytes, filename);
	}

	public void setName(String name)
	{
		mName = name;
	}

	public String getName()
	{
		// Falls back to the filename as the form field name when no name is set.
		return mName != null ? mName : mFilename;
	}

	public byte[] getBytes()
	{
		return mByteload;
	}

	public String getFilename()
	{
		return mFilename;
	}
}
