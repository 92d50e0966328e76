/*
 * Checks one uploaded file's metadata (name, extension and MIME types) against a single
 * FileScanRule, choosing one check by the rule's type. Each check starts an AnalysisResult for
 * this file and rule and returns at the first hit, marked malicious or suspicious with the
 * configuration that matched. Otherwise the untouched result is returned. The denied names,
 * extensions and MIME types come from the shared FileScanPolicyConfig. The archive check reuses
 * this class: for each entry of a zip it builds a new analyzer per child rule, so entry names go
 * through the same name and extension checks.
 */
package com.zoho.security.amw.scanner.prefilter.analyzer;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.security.amw.FileInput;
import com.zoho.security.amw.scanner.prefilter.AnalysisResult;
import com.zoho.security.amw.scanner.prefilter.FileScanRule;
import com.zoho.security.amw.scanner.prefilter.FileScanRuleConfiguration;
import com.zoho.security.amw.scanner.prefilter.Util;
import com.zoho.security.amw.scanner.prefilter.config.FileScanPolicyConfig;
import com.zoho.security.amw.scanner.prefilter.error.FileScanPolicyErrorCode;
import com.zoho.security.amw.scanner.prefilter.error.FileScanPolicyException;
import com.zoho.security.util.TikaUtil;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZSecZipFile;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MetaAnalyzer extends AbstractScanAnalyzer {

    public static final Logger LOGGER = Logger.getLogger(MetaAnalyzer.class.getName());
    private static final char UNIX_SEPARATOR = '/';
    private static final char WINDOWS_SEPARATOR = '\\';
    /**
     * The meta, rule and config passed here are the only state the checks read, so each instance
     * judges one file against one rule.
     */
    public MetaAnalyzer(FileInput meta, FileScanRule fileScanRule, FileScanPolicyConfig config) {
        super(meta, fileScanRule, config);
    }

    @Override
    public AnalysisResult analyze() {

        // Each rule type maps to exactly one check. An unknown type is logged and rejected with
        // INVALID_RULE_CONFIGURATION instead of passing the file as benign.
        switch (fileScanRule.getType()) {
            case RANSOMWARE_PROTECTION:
                return analyzeRansomware();
            case MALICIOUS_CONTENTTYPE_PROTECTION:
                return analyzeMaliciousContentType();
            case MALICIOUS_EXTENSION_PROTECTION:
                return analyzeMaliciousExtension();
            case SPOOFED_CONTENTTYPE_PROTECTION:
                return analyzeSpoofedContentType();
            case MALICIOUS_ARCHIVEMETA_PROTECTION:
                return analyzeArchiveThreat();
            default:
                LOGGER.log(Level.SEVERE, "Invalid rule type: " + fileScanRule.getType());
                throw new FileScanPolicyException(FileScanPolicyErrorCode.INVALID_RULE_CONFIGURATION);
        }
    }

    /**
     * Checks for ransomNotes related to file content scanning rule.
     */
    private AnalysisResult analyzeRansomware() {

        AnalysisResult result = new AnalysisResult(meta, fileScanRule);
        // With RANSOMNOTES_CHECK disabled, the result is returned without any matching.
        if (fileScanRule.isConfigurationEnabled(FileScanRuleConfiguration.RANSOMNOTES_CHECK)) {
            String fileName = meta.getFileName();
            String ext = meta.getFileExtension();

            // The extension is tested before the full file name, and a hit on either marks the
            // file suspicious rather than malicious; both tests use exact set membership.
            if (WAFCommonUtil.isValid(ext) && config.getRansomnotesExtensions().contains(ext)) {
                return suspicious(result, FileScanRuleConfiguration.RANSOMNOTES_CHECK);
            }

            if (WAFCommonUtil.isValid(fileName) && config.getRansomnotesNames().contains(fileName)) {
                return suspicious(result, FileScanRuleConfiguration.RANSOMNOTES_CHECK);
            }
        }
        return result;
    }

    /**
     * Checks for mimeTypes related to file content scanning rule.
     */
    private AnalysisResult analyzeMaliciousContentType() {

        AnalysisResult result = new AnalysisResult(meta, fileScanRule);

        List<String> mimeDeniedCategoryList = fileScanRule.getConfigurationValues(FileScanRuleConfiguration.CONTENTTYPE_DENIED_CATEGORIES);
        String mimeType = meta.getFileMimeType();

        // The check needs both a non-empty category list and a MIME type. Categories are tried in
        // list order, and the first whose denied types match ends the loop.
        if (WAFCommonUtil.isValid(mimeDeniedCategoryList) && WAFCommonUtil.isValid(mimeType)) {
            for (String category : mimeDeniedCategoryList) {
                if (Util.matches(config.getDeniedMimeType(category), mimeType)) {
                    return malicious(result, FileScanRuleConfiguration.CONTENTTYPE_DENIED_CATEGORIES);
                }
            }
        }
        return result;
    }

    /**
     * Checks for extensions related to file name scanning rule.
     */
    private AnalysisResult analyzeMaliciousExtension() {

        AnalysisResult result = new AnalysisResult(meta, fileScanRule);

        List<String> extDeniedCategoryList = fileScanRule.getConfigurationValues(FileScanRuleConfiguration.EXTENSION_DENIED_CATEGORIES);
        String extension = meta.getFileExtension();
        // The count of valid extensions is taken up front for the multi-extension check below,
        // which only fires when it exceeds one.
        int noOfValidExtensions = meta.getValidExtensions().size();

        if (WAFCommonUtil.isValid(extDeniedCategoryList) && WAFCommonUtil.isValid(extension)) {
            for (String category : extDeniedCategoryList) {
                if (Util.matches(config.getDeniedExtensions(category), extension)) {
                    return malicious(result, FileScanRuleConfiguration.EXTENSION_DENIED_CATEGORIES);
                }
            }
        }

        // Reaching this point means the extension matched none of the rule's own categories. This
        // check then tests it against the denied extensions of every category, but still only if
        // the rule names at least one category. For example, with two valid extensions and a last
        // extension denied in some other category, the file is flagged as multi-extension
        // spoofing.
        if (fileScanRule.isConfigurationEnabled(FileScanRuleConfiguration.MULTIEXTENSION_SPOOFING_CHECK) &&
                WAFCommonUtil.isValid(extDeniedCategoryList) && noOfValidExtensions > 1) {
            if (Util.matches(config.getAllDeniedExtensions(), extension)) {
                return malicious(result, FileScanRuleConfiguration.MULTIEXTENSION_SPOOFING_CHECK);
            }
        }

        return result;
    }

    /**
     * Checks for filetype related to file content/name scanning rule.
     */
    private AnalysisResult analyzeSpoofedContentType() {

        AnalysisResult result = new AnalysisResult(meta, fileScanRule);

        String mimeType = meta.getFileMimeType();
        String extension = meta.getFileExtension();
        String extensionMimeType = meta.getExtensionMimeType();

        // The no-extension check runs first, so a file without a valid extension is malicious
        // whatever its MIME types are.
        if (fileScanRule.isConfigurationEnabled(FileScanRuleConfiguration.NOEXTENSION_CHECK)) {
            if (!WAFCommonUtil.isValid(extension)) {
                return malicious(result, FileScanRuleConfiguration.NOEXTENSION_CHECK);
            }
        }

        if (fileScanRule.isConfigurationEnabled(FileScanRuleConfiguration.CONTENTTYPE_INTEGRITY_CHECK)) {
            // The integrity check cannot compare types unless both the detected type and the type
            // implied by the extension are known, so it returns the result unmarked.
            if (!(WAFCommonUtil.isValid(mimeType) && WAFCommonUtil.isValid(extensionMimeType))) {
                return result;
            }
            List<String> mimeDeniedCategoryList = fileScanRule.getConfigurationValues(FileScanRuleConfiguration.CONTENTTYPE_DENIED_CATEGORIES);
            // A mismatch alone is not enough: the detected and extension types must be unrelated,
            // and at least one of them must fall in a denied category. Unrelated but harmless
            // types pass.
            if (!TikaUtil.isRelatedMimeType(mimeType, extensionMimeType) && WAFCommonUtil.isValid(mimeDeniedCategoryList)) {
                List<String> mimeTypes = Arrays.asList(mimeType, extensionMimeType);
                for (String category : mimeDeniedCategoryList) {
                    if (Util.matchesAny(config.getDeniedMimeType(category), mimeTypes)) {
                        return malicious(result, FileScanRuleConfiguration.CONTENTTYPE_INTEGRITY_CHECK);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Validates each entry of zip for file content/name scanning rules.
     */
    private AnalysisResult analyzeArchiveThreat() {

        AnalysisResult result = new AnalysisResult(meta, fileScanRule);

        String archiveMimeType = meta.getFileMimeType();
        // Only MIME types recognised as zip are opened; any other file returns the result with no
        // archive scan. The 7-Zip flag tells ZSecZipFile which format to read.
        if (SecurityUtil.isZip(archiveMimeType)) {
            boolean is7ZipArchive = SecurityUtil.is7Zip(archiveMimeType);
            ZSecZipFile zipSourceFile = null;
            try {
                zipSourceFile = new ZSecZipFile(meta.getFile(), is7ZipArchive);
                Enumeration<ZSecZipEntry> zipFileEntries = zipSourceFile.entries();

                // A null enumeration is treated as an archive with nothing to scan.
                if (zipFileEntries == null) {
                    return result;
                }

                while (zipFileEntries.hasMoreElements()) {

                    ZSecZipEntry zipEntry = zipFileEntries.nextElement();
                    String entryName = zipEntry.getName();

                    // Directory entries and entries without a name are skipped, but each is still
                    // closed.
                    if (zipEntry.isDirectory() || entryName == null) {
                        zipSourceFile.closeEntry(zipEntry);
                        continue;
                    }

                    // Each child rule sees only the entry's base name, so directory parts of the
                    // path do not affect extension or name matching.
                    FileInput eachZipEntryMeta = new FileInput(MetaAnalyzer.getName(entryName), null, null);
                    // Child rules run in order for each entry. The first non-benign child result
                    // is returned as it is, so it names the child rule and the entry rather than
                    // the archive. The entry is closed before returning.
                    for (FileScanRule childRule : fileScanRule.getChildRules()) {
                        MetaAnalyzer analyzer = new MetaAnalyzer(eachZipEntryMeta, childRule, config);
                        AnalysisResult childResult = analyzer.analyze();
                        if (childResult.isBenign()) {
                            continue;
                        } else {
                            zipSourceFile.closeEntry(zipEntry);
                            return childResult;
                        }
                    }
                    zipSourceFile.closeEntry(zipEntry);
                }
            } catch (IOException e) {
                // A failure while opening or reading the archive marks it suspicious with the
                // exception message. The finally block still runs and closes the archive.
                return suspicious(result, "Archive parsing failed : " + e.getMessage());
            } finally {
                if (zipSourceFile != null) {
                    try {
                        zipSourceFile.close();
                    } catch (IOException e) {
                        // A failure to close is only logged, so it never changes the result
                        // already chosen.
                        LOGGER.log(Level.WARNING, "Failed to close archive: " + meta.getFile(), e);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the file name for the given file path.
     */
    private static String getName(String name) {
        // The later of the last '/' and last '\\' is used, so mixed separators work. For
        // "docs\\sub/a.txt" the indexes are 8 and 4, and the name returned is "a.txt". With no
        // separator both are -1 and the input comes back whole. A trailing separator yields an
        // empty name.
        int unixSepIndex = name.lastIndexOf(UNIX_SEPARATOR);
        int windowsSepIndex = name.lastIndexOf(WINDOWS_SEPARATOR);
        int index = Math.max(unixSepIndex, windowsSepIndex);
        if (index > -1) {
            return name.substring(index + 1, name.length());
        }
        return name;
    }
}
