package com.zoho.security.amw;

import com.zoho.security.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tika.Tika;

/**
 * The metadata of one file to scan: its name and extensions, the MIME type detected from its
 * content and the one its extension implies.
 */
public class FileInput
{
	private static final Tika TIKA = new Tika();

	private final String fileName;
	private final String fileExtension;
	private final List<String> validExtensions = new ArrayList<>();
	private final String fileMimeType;
	private final String extensionMimeType;
	private final File file;

	/**
	 * contentType is the MIME type detected from the file's content; it may be null.
	 */
	public FileInput(String fileName, String contentType, File file)
	{
		this.fileName = fileName;
		this.fileMimeType = contentType;
		this.file = file;
		int lastDot = fileName.lastIndexOf('.');
		this.fileExtension = lastDot < 0 ? null : StringUtil.toLowerCase(fileName.substring(lastDot + 1));
		// The parts after the base name: "invoice.pdf.exe" gives [pdf, exe].
		String[] parts = fileName.split("\\.");
		for (int i = 1; i < parts.length; i++)
		{
			if (!parts[i].isEmpty())
			{
				validExtensions.add(StringUtil.toLowerCase(parts[i]));
			}
		}
		this.extensionMimeType = TIKA.detect(fileName);
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public List<String> getValidExtensions()
	{
		return validExtensions;
	}

	public String getFileMimeType()
	{
		return fileMimeType;
	}

	public String getExtensionMimeType()
	{
		return extensionMimeType;
	}

	public File getFile()
	{
		return file;
	}
}
