/*
 * Error codes whose names become the message of FileScanPolicyException.
 */
package com.zoho.security.amw.scanner.prefilter.error;

public enum FileScanPolicyErrorCode
{
	POLICY_NOT_CONFIGURED,
	RULE_NOT_CONFIGURED,
	DUPLICATE_RULE,
	DUPLICATE_POLICY,
	INVALID_RULE_CONFIGURATION
}
