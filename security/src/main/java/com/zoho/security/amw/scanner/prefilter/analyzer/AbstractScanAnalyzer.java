/*
 * Base for analyzers that judge one file against one rule using the policy configuration's
 * indicators. Subclasses get the file metadata, rule and configuration at construction and, in
 * analyze, mark a result through the two helpers. Each helper sets the verdict with its reason and
 * hands back the same result object, so a subclass can return the helper's value directly.
 */
package com.zoho.security.amw.scanner.prefilter.analyzer;

import com.zoho.security.amw.FileInput;
import com.zoho.security.amw.scanner.prefilter.AnalysisResult;
import com.zoho.security.amw.scanner.prefilter.AnalysisResult.Verdict;
import com.zoho.security.amw.scanner.prefilter.FileScanRule;
import com.zoho.security.amw.scanner.prefilter.config.FileScanPolicyConfig;

/**
 * Runs one rule on one file's metadata, with the indicators of the loaded configuration.
 */
public abstract class AbstractScanAnalyzer implements ScanAnalyzer
{
	protected final FileInput meta;
	protected final FileScanRule fileScanRule;
	protected final FileScanPolicyConfig config;

	protected AbstractScanAnalyzer(FileInput meta, FileScanRule fileScanRule, FileScanPolicyConfig config)
	{
		this.meta = meta;
		this.fileScanRule = fileScanRule;
		this.config = config;
	}

	/**
	 * Overwrites any earlier verdict and reason; the result returned is the instance passed in,
	 * not a copy.
	 */
	protected AnalysisResult malicious(AnalysisResult result, String reason)
	{
		result.setVerdict(Verdict.MALICIOUS, reason);
		return result;
	}

	protected AnalysisResult suspicious(AnalysisResult result, String reason)
	{
		result.setVerdict(Verdict.SUSPICIOUS, reason);
		return result;
	}
}
