package com.zoho.security.validator.zip;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/**
 * Lists the entries of a zip (java.util.zip) or 7z (commons-compress) archive. Only entry names
 * are read, never their content.
 */
public class ZSecZipFile
{
	private ZipFile zipFile;
	private SevenZFile sevenZFile;

	public ZSecZipFile(File file, boolean sevenZip) throws IOException
	{
		if (sevenZip)
		{
			sevenZFile = SevenZFile.builder().setFile(file).get();
		}
		else
		{
			zipFile = new ZipFile(file);
		}
	}

	public Enumeration<ZSecZipEntry> entries()
	{
		List<ZSecZipEntry> entries = new ArrayList<>();
		if (sevenZFile != null)
		{
			for (SevenZArchiveEntry entry : sevenZFile.getEntries())
			{
				entries.add(new ZSecZipEntry(entry.getName(), entry.isDirectory()));
			}
		}
		else
		{
			for (ZipEntry entry : Collections.list(zipFile.entries()))
			{
				entries.add(new ZSecZipEntry(entry.getName(), entry.isDirectory()));
			}
		}
		return Collections.enumeration(entries);
	}

	/**
	 * Nothing to release: entries are listed by name and no entry stream is opened.
	 */
	public void closeEntry(ZSecZipEntry entry)
	{
	}

	public void close() throws IOException
	{
		if (sevenZFile != null)
		{
			sevenZFile.close();
		}
		else
		{
			zipFile.close();
		}
	}
}
