/*
 * Renders ring captchas at LOW and HIGH severity and checks the format, size and frame count of
 * the image bytes, as well as the shape of the answer. The LOW test also checks verifyCaptcha.
 * render() calls generateCaptcha before the tests read getCaptchaFile and getVerificationMeta.
 */
package com.zoho.security.captcha.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.security.captcha.CaptchaSeverity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;

class RingCaptchaEngineTest {

    private static RingCaptchaEngine render(CaptchaSeverity severity) throws Exception {
        RingCaptchaEngine engine = new RingCaptchaEngine(null, severity);
        engine.generateCaptcha();
        return engine;
    }

    // Each text character sits once in the ring, so its position appears exactly once, and
    // every decoy gives 0.
    private static void assertAnswer(String answer, int textLength, int ringLength) {
        char[] digits = answer.toCharArray();
        Arrays.sort(digits);
        char[] expected = new char[ringLength];
        for (int i = 0; i < ringLength; i++) {
            // Sorted, the answer must be ringLength − textLength zeros followed by 1 up to
            // textLength. For 4 and 6, i − 1 gives 0,0,1,2,3,4, which is "001234". Each position
            // is one digit character, so this holds only for text lengths up to 9.
            expected[i] = (char) ('0' + Math.max(0, i - (ringLength - textLength) + 1));
        }
        assertArrayEquals(expected, digits, answer);
    }

    private static ImageReader reader(byte[] bytes, String format) throws Exception {
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
        // The reader is chosen from the bytes themselves, so the format check covers the actual
        // encoding.
        ImageReader reader = ImageIO.getImageReaders(in).next();
        assertEquals(format, reader.getFormatName().toLowerCase());
        reader.setInput(in);
        return reader;
    }

    @Test
    void lowRendersOnePngAndVerifiesOnlyItsAnswer() throws Exception {
        RingCaptchaEngine engine = render(CaptchaSeverity.LOW);
        ImageReader png = reader((byte[]) engine.getCaptchaFile(), "png");
        // Passing true makes the reader count every frame, and a LOW captcha is expected as one
        // 350 by 350 image.
        assertEquals(1, png.getNumImages(true));
        BufferedImage image = png.read(0);
        assertEquals(350, image.getWidth());
        assertEquals(350, image.getHeight());

        String answer = engine.getVerificationMeta();
        assertAnswer(answer, 4, 6);
        assertTrue(engine.verifyCaptcha(answer));
        // Moving the first character to the end keeps the same digits. Failing here shows that
        // their order matters. Null gives false rather than an exception.
        assertFalse(engine.verifyCaptcha(answer.substring(1) + answer.charAt(0)));
        assertFalse(engine.verifyCaptcha(null));
    }

    @Test
    void highRendersAnAnimatedGif() throws Exception {
        RingCaptchaEngine engine = render(CaptchaSeverity.HIGH);
        ImageReader gif = reader((byte[]) engine.getCaptchaFile(), "gif");
        assertTrue(gif.getNumImages(true) > 1);
        // Frame 1 is the second frame. HIGH is expected to put 6 text characters in a ring of 8.
        assertEquals(350, gif.read(1).getWidth());
        assertAnswer(engine.getVerificationMeta(), 6, 8);
    }
}
