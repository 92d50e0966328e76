package com.zoho.security.captcha.engine;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Random captcha text and ring characters, drawn from upper-case letters and digits.
 */
public final class CaptchaCommon {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private CaptchaCommon() {
    }

    public static String generateCaptchaText(int length) {
        return generateCaptchaText(length, false);
    }

    /**
     * When unique, no character repeats, so length can be at most the 36 characters of the
     * alphabet.
     */
    public static String generateCaptchaText(int length, boolean unique) {
        StringBuilder text = new StringBuilder(length);
        while (text.length() < length) {
            char ch = ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length()));
            if (!unique || text.indexOf(String.valueOf(ch)) == -1) {
                text.append(ch);
            }
        }
        return text.toString();
    }

    /**
     * Every character of the text plus count minus its length distinct decoys that are not in
     * the text, shuffled.
     */
    public static String generateRingCharacters(String text, int count) {
        List<Character> decoys = new ArrayList<>();
        for (char ch : ALPHABET.toCharArray()) {
            if (text.indexOf(ch) == -1) {
                decoys.add(ch);
            }
        }
        Collections.shuffle(decoys, RANDOM);

        List<Character> ring = new ArrayList<>(decoys.subList(0, count - text.length()));
        for (char ch : text.toCharArray()) {
            ring.add(ch);
        }
        Collections.shuffle(ring, RANDOM);

        StringBuilder ringCharacters = new StringBuilder(count);
        for (char ch : ring) {
            ringCharacters.append(ch);
        }
        return ringCharacters.toString();
    }
}
