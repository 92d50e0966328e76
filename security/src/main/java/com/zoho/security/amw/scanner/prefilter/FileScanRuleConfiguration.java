/*
 * Configuration names that a rule element's configuration tags may use; FileScanRuleType decides
 * which names each type accepts.
 */
package com.zoho.security.amw.scanner.prefilter;

public class FileScanRuleConfiguration
{
	// Ransomware
	public static final String RANSOMNOTES_CHECK = "ransomnotes.check";

	// Content-Type
	public static final String CONTENTTYPE_DENIED_CATEGORIES = "contenttype.denied.categories";

	// Extension
	public static final String EXTENSION_DENIED_CATEGORIES = "extension.denied.categories";
	public static final String MULTIEXTENSION_SPOOFING_CHECK = "multiextension.spoofing.check";

	// Signature and Extension
	public static final String CONTENTTYPE_INTEGRITY_CHECK = "contenttype.integrity.check";
	public static final String NOEXTENSION_CHECK = "noextension.check";

}
