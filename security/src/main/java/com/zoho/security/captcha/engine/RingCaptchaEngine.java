/*
 * Generates a ring captcha: a rendered text strip with a circle of characters drawn below it. The
 * expected answer encodes, for each ring character in order, its position in the strip text.
 * generateCaptcha draws the text through a CustomSpecCaptcha for LOW severity or a
 * CustomGifCaptcha otherwise, and derives the ring characters and the answer. It then redraws each
 * decoded frame onto a 350x350 canvas through renderFrame and drawRing and re-encodes the result
 * as PNG or GIF. The severity applied in the constructor fixes the text length, ring size,
 * animation and distortion for every later call. The image bytes and the answer stay on the
 * instance for getCaptchaFile and verifyCaptcha.
 */
package com.zoho.security.captcha.engine;

import com.pig4cloud.captcha.base.Captcha;
import com.zoho.security.captcha.CaptchaEngineType;
import com.zoho.security.captcha.CaptchaSeverity;
import com.zoho.security.captcha.config.CaptchaEngineConfig;
import com.zoho.security.captcha.engine.helper.CustomGifCaptcha;
import com.zoho.security.captcha.engine.helper.CustomSpecCaptcha;
import com.zoho.security.captcha.error.CaptchaErrorCode;
import com.zoho.security.captcha.error.CaptchaException;
import com.zoho.security.captcha.util.GifSequenceWriter;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class RingCaptchaEngine extends CaptchaEngine {


    private static final Logger LOGGER = Logger.getLogger(RingCaptchaEngine.class.getName());


    /**
     * These hold the outputs of the last generateCaptcha call; validationString can also be
     * replaced through setVerificationMeta.
     */
    private byte[] captchaImageBytes;
    private String validationString;
    private String captchaText;
    private String ringCharacters;
    /**
     * Holds the per-instance settings filled in from the severity; the static sizes in Config are
     * shared.
     */
    private final Config config = new Config();

    public RingCaptchaEngine(CaptchaEngineConfig captchaEngineConfig, CaptchaSeverity severity) {
        super(captchaEngineConfig, severity);
        configureBySeverity(severity);
    }

    /**
     * A severity outside these three cases keeps Config's field defaults: 6 text characters, 8
     * ring characters, animation on, smudge 0.15 and twist 1.
     */
    private void configureBySeverity(CaptchaSeverity severity) {
        switch (severity) {
            case LOW:
                config.captchaLength = 4;
                config.ringCharacters = 6;
                config.animatedRing = false;
                config.smudgeIntensity = 0.1f;
                config.ringTwistDegrees = 1;
                break;
            case MEDIUM:
                config.captchaLength = 4;
                config.ringCharacters = 8;
                config.animatedRing = false;
                config.smudgeIntensity = 0.15f;
                config.ringTwistDegrees = 1;
                break;
            case HIGH:
                config.captchaLength = 6;
                config.ringCharacters = 8;
                config.animatedRing = true;
                config.smudgeIntensity = 0.25f;
                config.ringTwistDegrees = 3;
                break;
        }
    }


    @Override
    public CaptchaEngineType getType() {
        return CaptchaEngineType.RING;
    }

    public void generateTestCaptcha() {

    }

    @Override
    public void generateCaptcha() throws CaptchaException {
        try {
            Random rand = new Random();
            String uniqueText = CaptchaCommon.generateCaptchaText(config.captchaLength, true).toUpperCase();
            Captcha easyCaptcha = severity.equals(CaptchaSeverity.LOW) ? new CustomSpecCaptcha(250, Config.CAPTCHA_HEIGHT, uniqueText) : new CustomGifCaptcha(250, Config.CAPTCHA_HEIGHT, uniqueText);

            easyCaptcha.setFont(8);
            // The answer is built from the text the Captcha object reports, not from uniqueText
            // directly.
            captchaText = easyCaptcha.text();

            ByteArrayOutputStream tempOut = new ByteArrayOutputStream();
            easyCaptcha.out(tempOut);
            byte[] captchaBytes = tempOut.toByteArray();

            // Ring characters are derived from the strip text and the configured ring count, which
            // is 6 for LOW and 8 otherwise.
            ringCharacters = CaptchaCommon.generateRingCharacters(captchaText, config.ringCharacters);

            // Each ring character becomes the 1-based index of its first occurrence in
            // captchaText, or 0 when it does not occur; for text "ABCD" and ring "XBQADC" the
            // answer is "020143". With at most 6 text characters, each ring character contributes
            // exactly one digit.
            StringBuilder validationBuilder = new StringBuilder();
            for (char ch : ringCharacters.toCharArray()) {
                int index = captchaText.indexOf(ch);
                validationBuilder.append(index == -1 ? 0 : index + 1);
            }
            validationString = validationBuilder.toString();

            // The format is detected from the bytes using the first matching ImageIO reader, which
            // is then disposed; the bytes are decoded again through fresh streams below.
            try (ImageInputStream detectionStream = ImageIO.createImageInputStream(new ByteArrayInputStream(captchaBytes))) {
                ImageReader reader = ImageIO.getImageReaders(detectionStream).next();
                String formatName = reader.getFormatName().toLowerCase();
                reader.dispose();

                if (formatName.equals("png")) {
                    // PNG: Process single frame
                    BufferedImage pngFrame = ImageIO.read(new ByteArrayInputStream(captchaBytes));
                    BufferedImage finalImage = renderFrame(pngFrame, 0, rand);
                    ByteArrayOutputStream pngOut = new ByteArrayOutputStream();
                    ImageIO.write(finalImage, "PNG", pngOut);
                    captchaImageBytes = pngOut.toByteArray();
                } else if (formatName.equals("gif")) {
                    // GIF: Process all frames
                    try (ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(captchaBytes))) {
                        ImageReader gifReader = ImageIO.getImageReadersByFormatName("gif").next();
                        gifReader.setInput(iis);
                        // getNumImages(true) scans the whole stream to count frames; for LOW,
                        // output is cut to the first frame.
                        int numFrames = gifReader.getNumImages(true);
                        if (severity.equals(CaptchaSeverity.LOW)) {
                            numFrames = 1;
                        }

                        ByteArrayOutputStream finalOut = new ByteArrayOutputStream();
                        try (ImageOutputStream ios = ImageIO.createImageOutputStream(finalOut)) {
                            GifSequenceWriter writer = new GifSequenceWriter(ios, BufferedImage.TYPE_INT_ARGB, 200, true);

                            // Each frame is redrawn with its own index so an animated ring can
                            // vary between frames; the writer is closed before the buffer is read.
                            for (int frameIndex = 0; frameIndex < numFrames; frameIndex++) {
                                BufferedImage topFrame = gifReader.read(frameIndex);
                                BufferedImage combinedFrame = renderFrame(topFrame, frameIndex, rand);
                                writer.writeToSequence(combinedFrame);
                            }
                            writer.close();
                        }
                        captchaImageBytes = finalOut.toByteArray(); // This will be a valid GIF
                        gifReader.dispose();
                    }
                } else {
                    LOGGER.log( Level.SEVERE
                              , "Unsupported captcha format: {0}. Expected 'png' or 'gif'. Severity: {1}, Engine: RingCaptcha. Captcha generation failed."
                              , new Object[] { formatName, severity }
                              );
                }
            }
        } catch (Exception e) {
            // Any failure in decoding, drawing or encoding, including an empty reader iterator, is
            // wrapped as CAPTCHA_TASK_RENDER_FAILED.
            throw new CaptchaException(CaptchaErrorCode.CAPTCHA_TASK_RENDER_FAILED, e);
        }
    }


    /**
     * Layers one output frame: gradient background, faint horizontal glitch lines, a grid of
     * watermark characters, the text strip centred horizontally, then the ring. The canvas is
     * TYPE_INT_RGB, so any transparency in the strip frame is flattened onto these layers.
     */
    private BufferedImage renderFrame(BufferedImage topFrame, int frameIndex, Random rand) {
        BufferedImage image = new BufferedImage(Config.WIDTH, Config.HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = image.createGraphics();

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Top-left colour channels fall in 235–254 and bottom-right channels in 210–239, so the
        // background is a light grey that varies from frame to frame.
        GradientPaint gradient = new GradientPaint(0, 0, new Color(235 + rand.nextInt(20), 235 + rand.nextInt(20), 235 + rand.nextInt(20)), Config.WIDTH, Config.HEIGHT, new Color(210 + rand.nextInt(30), 210 + rand.nextInt(30), 210 + rand.nextInt(30)));
        g2d.setPaint(gradient);
        g2d.fillRect(0, 0, Config.WIDTH, Config.HEIGHT);

        if (Config.BACKGROUND_GLITCH) {
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f));
            // Draws one-pixel lines at 10% opacity, spaced 3 to 10 pixels apart, each up to 174
            // pixels wide and placed so that it ends inside the 350-pixel width.
            for (int y = 0; y < Config.HEIGHT; y += 3 + rand.nextInt(8)) {
                int glitchWidth = rand.nextInt(Config.WIDTH / 2);
                int startX = rand.nextInt(Config.WIDTH - glitchWidth);
                g2d.setColor(new Color(220, 220, 220));
                g2d.fillRect(startX, y, glitchWidth, 1);
            }
        }

        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

        if (Config.WATERMARK_BACKGROUND) {
            // On the 350x350 canvas with a 40-pixel grid, this draws 9 rows (baselines 40 to 360)
            // by 9 columns, so 81 of the 350 generated characters are used and the modulo never
            // wraps.
            String chars = CaptchaCommon.generateCaptchaText(Math.max(Config.WIDTH, Config.HEIGHT));
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.35f));
            g2d.setColor(new Color(128, 128, 128, 60));
            g2d.setFont(new Font("Arial", Font.PLAIN, 40));

            int charIndex = 0;
            for (int y = 40; y < Config.HEIGHT + 40; y += 40) {
                for (int x = 0; x < Config.WIDTH; x += 40) {
                    g2d.drawString(String.valueOf(chars.charAt(charIndex++ % chars.length())), x, y);
                }
            }
        }

        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        // For the 250-wide strip the offset is (350 - 250) / 2 = 50, with the strip's top at y 10.
        int xOffset = (Config.WIDTH - topFrame.getWidth()) / 2;
        g2d.drawImage(topFrame, xOffset, Config.CAPTCHA_Y_POSITION, null);

        // A non-animated ring uses a fresh Random seeded with 12345 on every call, so its fonts,
        // colours and transforms repeat on every frame and the ring stays still; an animated ring
        // shares the frame's random source and its index.
        Random ringRand = config.animatedRing ? rand : new Random(12345);
        drawRing(g2d, config.animatedRing ? frameIndex : 0, ringRand);

        g2d.dispose();
        return image;
    }

    /**
     * Spaces the ring characters evenly on a circle of radius 110 centred at (175, 210). It starts
     * at 90 degrees, which in screen coordinates is straight below the centre, and steps clockwise
     * on screen. With 8 characters the step is 45 degrees, so the first character lands near (175,
     * 320) and the second near (97, 288) before centring adjustments.
     */
    private void drawRing(Graphics2D g2d, int frameIndex, Random rand) {
        String[] ringFonts = {"Arial", "Helvetica", "Courier New", "Times New Roman"};
        double centerX = Config.WIDTH / 2.0;
        double centerY = 210.0;
        double angleStep = 360.0 / ringCharacters.length();

        for (int i = 0; i < ringCharacters.length(); i++) {
            char ch = ringCharacters.charAt(i);
            double angle = Math.toRadians(90 + angleStep * i);
            int x = (int) (centerX + Config.RING_RADIUS * Math.cos(angle));
            int y = (int) (centerY + Config.RING_RADIUS * Math.sin(angle));

            String fontName = ringFonts[rand.nextInt(ringFonts.length)];
            int fontStyle = rand.nextBoolean() ? Font.BOLD : Font.PLAIN;
            Font font = new Font(fontName, fontStyle, Config.RING_FONT_SIZE);
            g2d.setFont(font);

            FontMetrics fm = g2d.getFontMetrics();
            // Shifts the anchor left by half the glyph width and down by a quarter of the line
            // height, so the glyph sits roughly centred on its ring point.
            x -= fm.charWidth(ch) / 2;
            y += fm.getHeight() / 4;

            // Channels below 150 keep the glyph dark, with alpha between 150 and 219.
            Color color = new Color(rand.nextInt(150), rand.nextInt(150), rand.nextInt(150), 150 + rand.nextInt(70));

            AffineTransform oldTransform = g2d.getTransform();
            AffineTransform transform = new AffineTransform();
            transform.translate(x, y);
            // nextInt(2 * twist) - twist yields -twist to twist-1 degrees: -1 or 0 for twist 1,
            // and -3 to 2 for twist 3.
            transform.rotate(Math.toRadians(rand.nextInt(config.ringTwistDegrees * 2) - config.ringTwistDegrees));

            // Shears by up to ±0.15 horizontally and ±0.1 vertically, then scales each axis by a
            // factor between 0.85 and 1.25.
            transform.shear((rand.nextDouble() - 0.5) * 0.3, (rand.nextDouble() - 0.5) * 0.2);
            transform.scale(0.85 + rand.nextDouble() * 0.4, 0.85 + rand.nextDouble() * 0.4);
            g2d.setTransform(transform);

            if (config.animatedRing) {
                // The smudge decision is seeded from the frame index and the character position,
                // so a given frame and slot always decide the same way; a slot smudges when its
                // first nextFloat is below smudgeIntensity. A smudged glyph is stamped 45 times at
                // offsets of ±4 by ±2 in near-transparent black, then drawn in faint grey instead
                // of its random colour.
                Random frameRand = new Random(frameIndex * 12345 + i);
                if (frameRand.nextFloat() < config.smudgeIntensity) {
                    g2d.setColor(new Color(0, 0, 0, 8));
                    for (int dx = -4; dx <= 4; dx++) {
                        for (int dy = -2; dy <= 2; dy++) {
                            g2d.drawString(String.valueOf(ch), dx, dy);
                        }
                    }
                    g2d.setColor(new Color(60, 60, 60, 15));
                } else {
                    // Otherwise, a translucent black copy offset by 2 pixels forms a drop shadow
                    // under the coloured glyph.
                    g2d.setColor(new Color(0, 0, 0, 40));
                    g2d.drawString(String.valueOf(ch), 2, 2);
                    g2d.setColor(color);
                }
            } else {
                g2d.setColor(new Color(0, 0, 0, 40));
                g2d.drawString(String.valueOf(ch), 2, 2);
                g2d.setColor(color);
            }

            g2d.drawString(String.valueOf(ch), 0, 0);
            // Restoring the saved transform leaves the Graphics2D as it was for any drawing after
            // this character.
            g2d.setTransform(oldTransform);
        }
    }


    @Override
    public Object getCaptchaFile() {
        // A pooled image in the base class's poolFile takes precedence over the bytes produced
        // here.
        if(poolFile != null) {
            return poolFile;
        }
        return captchaImageBytes;
    }

    @Override
    public String getVerificationMeta() {
        return validationString;
    }

    @Override
    public void setVerificationMeta(String meta) {
        this.validationString = meta;
    }

    @Override
    public String getConfiguration() {
        // Reports only the ring character count, for example "6" for LOW.
        return Integer.toString(config.ringCharacters);
    }

    @Override
    public boolean verifyCaptcha(String response) {
        // The digit string must match exactly; a null response, or no generated answer, fails.
        if (response == null || validationString == null) return false;
        return response.equals(validationString);
    }


    /**
     * Instance fields hold the severity-tuned settings with fallback defaults, and the static
     * constants fix the canvas geometry shared by every instance.
     */
    private static class Config {

        int captchaLength = 6;
        int ringCharacters = 8;
        boolean animatedRing = true;
        float smudgeIntensity = 0.15f;
        int ringTwistDegrees = 1;
        static final int WIDTH = 350;
        static final int HEIGHT = 350;
        static final int CAPTCHA_HEIGHT = 40;
        static final int CAPTCHA_Y_POSITION = 10;
        static final int RING_RADIUS = 110;
        static final int RING_FONT_SIZE = 40;
        static final boolean BACKGROUND_GLITCH = true;
        static final boolean WATERMARK_BACKGROUND = true;
        static final int RING_CENTER_OFFSET = 30;
    }


    public Config getConfig() {
        return config;
    }

}
