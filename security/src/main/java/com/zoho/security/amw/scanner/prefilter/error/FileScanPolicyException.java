package com.zoho.security.amw.scanner.prefilter.error;

/**
 * Thrown while loading or applying file scan policies; the message is the error code's name.
 */
public class FileScanPolicyException extends RuntimeException
{
	public FileScanPolicyException(FileScanPolicyErrorCode errorCode)
	{
		super(errorCode.name());
	}
}
