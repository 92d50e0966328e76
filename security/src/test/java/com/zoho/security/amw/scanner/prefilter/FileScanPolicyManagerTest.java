package com.zoho.security.amw.scanner.prefilter;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.security.amw.FileInput;
import com.zoho.security.amw.scanner.prefilter.AnalysisResult.Verdict;
import com.zoho.security.amw.scanner.prefilter.error.FileScanPolicyException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileScanPolicyManagerTest
{
	private static final String DEFAULT = FileScanPolicyManager.DEFAULT_FILE_SCAN_POLICY_NAME;

	@TempDir
	File dir;

	private File file(String name, String content) throws IOException
	{
		File file = new File(dir, name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	private File zip(String name, String... entries) throws IOException
	{
		File file = new File(dir, name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
		{
			for (String entry : entries)
			{
				out.putNextEntry(new ZipEntry(entry));
				out.write(entry.getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return file;
	}

	private File sevenZip(String name, String entry) throws IOException
	{
		File file = new File(dir, name);
		try (SevenZOutputFile out = new SevenZOutputFile(file))
		{
			out.putArchiveEntry(out.createArchiveEntry(file("entry", "x"), entry));
			out.write('x');
			out.closeArchiveEntry();
		}
		return file;
	}

	private File policy(String rules, String policies) throws IOException
	{
		return file("policy" + System.nanoTime() + ".xml", "<p><file-scan-rules>" + rules + "</file-scan-rules>" + policies + "</p>");
	}

	@Test
	void flagsUnsafeFilesUnderTheDefaultPolicy() throws Exception
	{
		FileScanPolicyManager manager = new FileScanPolicyManager();
		assertTrue(manager.isSafeFile(file("notes.txt", "hello world\n")));
		assertTrue(manager.isSafeFile(file("page.html", "<html><body>x</body></html>")));
		assertTrue(manager.isSafeFile(zip("clean.zip", "docs/", "docs/readme.txt", "photo.jpg")));
		assertTrue(manager.isSafeFile(sevenZip("clean.7z", "x/notes.txt")));
		File[] unsafe = {
				file("tool.exe", "MZ\u0090\u0000\u0003"),
				file("invoice.pdf.js", "alert(1);\n"),
				file("data.bin", "MZ\u0090\u0000\u0003"),
				file("photo.jpg", "<html><body>x</body></html>"),
				file("HOW_TO_DECRYPT.txt", "pay"),
				file("thesis.locked", "x"),
				zip("bundle.zip", "docs/readme.txt", "bin/tools/evil.exe"),
				sevenZip("notes.7z", "x/HOW_TO_DECRYPT.txt")};
		for (File file : unsafe)
		{
			assertFalse(manager.isSafeFile(file), file.getName());
		}
	}

	@Test
	void learningRuleKeepsScanningUntilAnEnforcementRuleFails() throws Exception
	{
		String rule = "<rule name=\"%s\" type=\"MALICIOUS_EXTENSION_PROTECTION\" mode=\"%s\"><configuration name=\"extension.denied.categories\" value=\"executable\"/></rule>";
		File policyFile = policy(String.format(rule, "learn", "learning") + String.format(rule, "after", "enforcement"),
				"<file-scan-policy name=\"p\" file-scan-rule-names=\"learn, zsec_malicious_extension_rule,after\"/>");
		FileScanPolicyManager manager = new FileScanPolicyManager(List.of(policyFile));
		File exe = file("a.exe", "MZ");
		List<AnalysisResult> results = manager.scanFile(exe, new FileInput("a.exe", "application/x-dosexec", exe), "p");
		assertEquals(2, results.size());
		assertEquals("learn", results.get(0).getRule().getName());
		assertEquals(Verdict.MALICIOUS, results.get(1).getVerdict());
	}

	@Test
	void rejectsInvalidPolicyFiles() throws Exception
	{
		String rule = "<rule name=\"r\" type=\"RANSOMWARE_PROTECTION\" mode=\"learning\"/>";
		Map<File, String> cases = Map.of(
				policy(rule.replace("\"r\"", "\"zsec_ransomware_rule\""), ""), "DUPLICATE_RULE",
				policy("", "<file-scan-policy name=\"" + DEFAULT + "\" file-scan-rule-names=\"zsec_ransomware_rule\"/>"), "DUPLICATE_POLICY",
				policy(rule, "<file-scan-policy name=\"p\" file-scan-rule-names=\"r,nope\"/>"), "RULE_NOT_CONFIGURED",
				policy(rule.replace("learning", "block"), ""), "INVALID_RULE_CONFIGURATION",
				policy(rule.replace("RANSOMWARE", "VIRUS"), ""), "INVALID_RULE_CONFIGURATION",
				policy(rule.replace("/>", "><configuration name=\"noextension.check\" value=\"true\"/></rule>"), ""), "INVALID_RULE_CONFIGURATION");
		cases.forEach((file, code) -> assertEquals(code,
				assertThrows(FileScanPolicyException.class, () -> new FileScanPolicyManager(List.of(file))).getMessage()));
	}

	@Test
	void rejectsMissingFilesAndDirectories() throws Exception
	{
		FileScanPolicyManager manager = new FileScanPolicyManager();
		assertThrows(IllegalArgumentException.class, () -> manager.isSafeFile(new File(dir, "missing.txt")));
		assertThrows(IllegalArgumentException.class, () -> manager.isSafeFile(dir));
	}

	@Test
	void unreadableArchiveIsSuspicious() throws Exception
	{
		File broken = file("broken.zip", "PK\u0003\u0004garbage");
		List<AnalysisResult> results = new FileScanPolicyManager().scanFile(broken, new FileInput("broken.zip", "application/zip", broken), DEFAULT);
		AnalysisResult last = results.get(results.size() - 1);
		assertEquals(Verdict.SUSPICIOUS, last.getVerdict());
		assertTrue(last.getReason().startsWith("Archive parsing failed"));
	}
}
