/*
 * Contract for a rule check that yields one AnalysisResult per call.
 */
package com.zoho.security.amw.scanner.prefilter.analyzer;

import com.zoho.security.amw.scanner.prefilter.AnalysisResult;

public interface ScanAnalyzer
{
	AnalysisResult analyze();
}
