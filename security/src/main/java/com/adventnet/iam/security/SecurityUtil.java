package com.adventnet.iam.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.tika.Tika;

import com.zoho.security.util.WAFCommonUtil;

public class SecurityUtil {

    private static final Tika TIKA = new Tika();

    public static boolean isValid(String value) {
        return WAFCommonUtil.isValid(value);
    }

    /**
     * A namespace-unaware builder that rejects documents with a DOCTYPE, so no external entity is
     * read.
     */
    public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder();
    }

    /**
     * Splits on the literal delimiter and trims each part; blank parts are dropped.
     */
    public static List<String> getStringAsList(String value, String delimiter) {
        List<String> list = new ArrayList<>();
        if (isValid(value)) {
            for (String part : value.split(Pattern.quote(delimiter))) {
                if (isValid(part)) {
                    list.add(part.trim());
                }
            }
        }
        return list;
    }

    /**
     * Detects the MIME type from the file's leading bytes, refined by the name's extension.
     */
    public static String getMimeTypeUsingTika(File file, String fileName) throws IOException {
        try (InputStream inputStream = new FileInputStream(file)) {
            return TIKA.detect(inputStream, fileName);
        }
    }

    /**
     * True for zip and 7z archives alike; is7Zip tells them apart.
     */
    public static boolean isZip(String mimeType) {
        return "application/zip".equals(mimeType) || "application/x-zip-compressed".equals(mimeType) || is7Zip(mimeType);
    }

    public static boolean is7Zip(String mimeType) {
        return "application/x-7z-compressed".equals(mimeType);
    }
}
