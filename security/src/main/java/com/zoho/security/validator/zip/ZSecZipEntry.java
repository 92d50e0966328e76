/*
 * Holds an archive entry's name and whether it is a directory; only classes in this package can
 * create one.
 */
package com.zoho.security.validator.zip;

public class ZSecZipEntry
{
	private final String name;
	private final boolean directory;

	ZSecZipEntry(String name, boolean directory)
	{
		this.name = name;
		this.directory = directory;
	}

	public String getName()
	{
		return name;
	}

	public boolean isDirectory()
	{
		return directory;
	}
}
