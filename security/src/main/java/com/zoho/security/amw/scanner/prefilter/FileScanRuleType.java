/*
 * Enumerates the rule types, each with the set of configuration names its rules may set.
 * fromString resolves the type attribute, and isValidConfig lets FileScanRule reject names the
 * type does not allow.
 */
package com.zoho.security.amw.scanner.prefilter;

import com.zoho.security.amw.scanner.prefilter.error.FileScanPolicyErrorCode;
import com.zoho.security.amw.scanner.prefilter.error.FileScanPolicyException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public enum FileScanRuleType
{
	RANSOMWARE_PROTECTION(FileScanRuleConfiguration.RANSOMNOTES_CHECK),
	MALICIOUS_CONTENTTYPE_PROTECTION(FileScanRuleConfiguration.CONTENTTYPE_DENIED_CATEGORIES),
	MALICIOUS_EXTENSION_PROTECTION(FileScanRuleConfiguration.EXTENSION_DENIED_CATEGORIES, FileScanRuleConfiguration.MULTIEXTENSION_SPOOFING_CHECK),

	// Detects Spoofed CTs in uploads,
	SPOOFED_CONTENTTYPE_PROTECTION(FileScanRuleConfiguration.CONTENTTYPE_DENIED_CATEGORIES, FileScanRuleConfiguration.CONTENTTYPE_INTEGRITY_CHECK, FileScanRuleConfiguration.NOEXTENSION_CHECK),

	/**
	 * Accepts the union of the ransomware and extension keys, which are the types of the two child
	 * rules an archive rule creates.
	 */
	MALICIOUS_ARCHIVEMETA_PROTECTION(FileScanRuleConfiguration.RANSOMNOTES_CHECK, FileScanRuleConfiguration.EXTENSION_DENIED_CATEGORIES, FileScanRuleConfiguration.MULTIEXTENSION_SPOOFING_CHECK);

	private final Set<String> allowedKeys;

	private static final Logger LOGGER = Logger.getLogger(FileScanRuleType.class.getName());

	FileScanRuleType(String... keys)
	{
		this.allowedKeys = new HashSet<>(Arrays.asList(keys));
	}

	boolean isValidConfig(String key)
	{
		return allowedKeys.contains(key);
	}

	/**
	 * The match is exact and case-sensitive, so "ransomware_protection" is logged and throws
	 * INVALID_RULE_CONFIGURATION.
	 */
	static FileScanRuleType fromString(String value)
	{
		for (FileScanRuleType t : values())
		{
			if (t.name().equals(value))
			{
				return t;
			}
		}
		LOGGER.log(Level.SEVERE, "Invalid file scan policy rule type: "+value);
		throw new FileScanPolicyException(FileScanPolicyErrorCode.INVALID_RULE_CONFIGURATION);
	}
}
