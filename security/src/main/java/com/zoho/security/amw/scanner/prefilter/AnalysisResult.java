package com.zoho.security.amw.scanner.prefilter;

import com.zoho.security.amw.FileInput;

/**
 * The outcome of one rule on one file. It starts benign; an analyzer sets another verdict with its
 * reason.
 */
public class AnalysisResult
{
	public enum Verdict
	{
		BENIGN, SUSPICIOUS, MALICIOUS
	}

	private final FileInput fileInput;
	private final FileScanRule rule;
	private Verdict verdict = Verdict.BENIGN;
	private String reason;

	public AnalysisResult(FileInput fileInput, FileScanRule rule)
	{
		this.fileInput = fileInput;
		this.rule = rule;
	}

	public void setVerdict(Verdict verdict, String reason)
	{
		this.verdict = verdict;
		this.reason = reason;
	}

	public boolean isBenign()
	{
		return verdict == Verdict.BENIGN;
	}

	public FileInput getFileInput()
	{
		return fileInput;
	}

	public FileScanRule getRule()
	{
		return rule;
	}

	public Verdict getVerdict()
	{
		return verdict;
	}

	public String getReason()
	{
		return reason;
	}
}
