/*
 * Runs a command-line demo in which the first argument picks a captcha severity and each remaining
 * argument names a file. Each file is first checked against the default scan policy and then
 * scanned rule by rule. After all the files, a ring captcha is generated at that severity, written
 * to the working directory, and its expected answer is printed. The captcha step runs even when no
 * file is named.
 */
package com.zoho.security.example;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.security.amw.FileInput;
import com.zoho.security.amw.scanner.prefilter.AnalysisResult;
import com.zoho.security.amw.scanner.prefilter.FileScanPolicyManager;
import com.zoho.security.captcha.CaptchaConfiguration;
import com.zoho.security.captcha.CaptchaEngineType;
import com.zoho.security.captcha.CaptchaSeverity;
import com.zoho.security.captcha.engine.RingCaptchaEngine;
import com.zoho.security.config.ConfigData;
import com.zoho.security.util.format.FormatFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Scans the files named on the command line with the default file scan policy, then renders a
 * ring captcha of the given severity to a file.
 *
 * Usage: SecurityExample LOW|MEDIUM|HIGH [file ...]
 */
public class SecurityExample {

    public static void main(String[] args) throws Exception {
        // With no severity given, the program exits with status 2 before any other step runs.
        if (args.length == 0) {
            System.err.println("Usage: SecurityExample LOW|MEDIUM|HIGH [file ...]");
            System.exit(2);
        }
        // valueOf throws IllegalArgumentException for a name that is not one of the enum's
        // constants; upper-casing lets "low" match LOW.
        CaptchaSeverity severity = CaptchaSeverity.valueOf(args[0].toUpperCase());

        // One manager serves every file argument in turn.
        FileScanPolicyManager policyManager = new FileScanPolicyManager();
        for (int i = 1; i < args.length; i++) {
            File file = new File(args[i]);
            System.out.println(file + ": " + (policyManager.isSafeFile(file) ? "safe" : "unsafe"));
            // The MIME type comes from Tika reading the file's content and name, so an unreadable
            // file throws IOException here and ends the run.
            FileInput fileInput = new FileInput(file.getName(), SecurityUtil.getMimeTypeUsingTika(file, file.getName()), file);
            for (AnalysisResult result : policyManager.scanFile(file, fileInput, FileScanPolicyManager.DEFAULT_FILE_SCAN_POLICY_NAME)) {
                // Only a non-benign result prints its reason, in parentheses after the verdict.
                System.out.println("    " + result.getRule().getName() + ": " + result.getVerdict()
                        + (result.isBenign() ? "" : " (" + result.getReason() + ")"));
            }
        }

        // An empty configuration gives the built-in engines.
        CaptchaConfiguration captchaConfiguration = new CaptchaConfiguration(new ConfigData(FormatFactory.JSON.newInstance()));
        RingCaptchaEngine engine = new RingCaptchaEngine(captchaConfiguration.getCaptchaEngine(CaptchaEngineType.RING, severity), severity);
        engine.generateCaptcha();
        // LOW writes a .png name and every other severity a .gif name. The path is relative, so
        // the file lands in the working directory, and Files.write replaces it on each run.
        Path captchaFile = Path.of(severity == CaptchaSeverity.LOW ? "captcha.png" : "captcha.gif");
        // The cast throws ClassCastException if the engine returns anything but a byte array.
        Files.write(captchaFile, (byte[]) engine.getCaptchaFile());
        System.out.println("Captcha: " + captchaFile.toAbsolutePath() + ", expected answer: " + engine.getVerificationMeta());
    }
}
