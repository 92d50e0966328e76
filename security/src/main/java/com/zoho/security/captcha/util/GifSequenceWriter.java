/*
 * Builds one per-frame metadata tree at construction and writes every image with it, so all frames
 * share the same delay and loop block. Calls must go in order: constructor, then writeToSequence
 * once per frame, then close. The constructor already starts the sequence, and close ends it and
 * releases the writer.
 */
package com.zoho.security.captcha.util;

import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes images as the frames of one animated GIF through ImageIO. The caller owns the output
 * stream and closes it after close().
 */
public class GifSequenceWriter {

    private static final String METADATA_FORMAT = "javax_imageio_gif_image_1.0";

    private final ImageWriter gifWriter;
    private final ImageWriteParam writeParam;
    private final IIOMetadata frameMetadata;

    /**
     * Example: a delay of 200 ms is stored as 20 hundredths of a second. With loop, the
     * animation repeats forever; otherwise its loop count is 1.
     */
    public GifSequenceWriter(ImageOutputStream outputStream, int imageType, int delayMs, boolean loop) throws IOException {
        // Takes the first GIF writer ImageIO offers; next() throws NoSuchElementException when
        // none is registered.
        gifWriter = ImageIO.getImageWritersBySuffix("gif").next();
        writeParam = gifWriter.getDefaultWriteParam();
        // Default metadata built from the BufferedImage type passed in, used as the template for
        // every frame.
        frameMetadata = gifWriter.getDefaultImageMetadata(ImageTypeSpecifier.createFromBufferedImageType(imageType), writeParam);

        // Edited as a DOM tree in the standard GIF image format; changes to root take effect only
        // when setFromTree writes them back below.
        IIOMetadataNode root = (IIOMetadataNode) frameMetadata.getAsTree(METADATA_FORMAT);

        IIOMetadataNode graphicControl = childNode(root, "GraphicControlExtension");
        graphicControl.setAttribute("disposalMethod", "none");
        graphicControl.setAttribute("userInputFlag", "FALSE");
        graphicControl.setAttribute("transparentColorFlag", "FALSE");
        // GIF delays count hundredths of a second and integer division drops the remainder: 205 ms
        // becomes 20 and 9 ms becomes 0.
        graphicControl.setAttribute("delayTime", Integer.toString(delayMs / 10));
        graphicControl.setAttribute("transparentColorIndex", "0");

        // The NETSCAPE2.0 block holds the loop count: 0 repeats forever.
        IIOMetadataNode application = new IIOMetadataNode("ApplicationExtension");
        application.setAttribute("applicationID", "NETSCAPE");
        application.setAttribute("authenticationCode", "2.0");
        // First byte 1 marks a loop-count sub-block, followed by the count as two little-endian
        // bytes, here 0 or 1.
        application.setUserObject(new byte[] {0x1, (byte) (loop ? 0 : 1), 0});
        // Appended under ApplicationExtensions, which childNode creates when the default tree
        // lacks it.
        childNode(root, "ApplicationExtensions").appendChild(application);

        frameMetadata.setFromTree(METADATA_FORMAT, root);

        gifWriter.setOutput(outputStream);
        // Starts the sequence with no stream metadata; writeToSequence fails unless this has run.
        gifWriter.prepareWriteSequence(null);
    }

    /**
     * Returns the direct child whose name matches ignoring case, or creates and appends an empty
     * one, so callers can always set attributes on the result.
     */
    private static IIOMetadataNode childNode(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equalsIgnoreCase(name)) {
                return (IIOMetadataNode) root.item(i);
            }
        }
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }

    public void writeToSequence(RenderedImage image) throws IOException {
        // Every frame reuses the same metadata object, hence the same delay and loop settings.
        gifWriter.writeToSequence(new IIOImage(image, null, frameMetadata), writeParam);
    }

    public void close() throws IOException {
        // Writes the GIF trailer and frees the writer, so this instance cannot write afterwards;
        // the stream stays open for the caller.
        gifWriter.endWriteSequence();
        gifWriter.dispose();
    }
}
