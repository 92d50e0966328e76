package com.zoho.security.util;

import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;
import org.apache.tika.mime.MimeTypes;

public class TikaUtil {

    /**
     * True when both MIME types are the same, or one is a specialization of the other in Tika's
     * registry (aliases resolved; every type specializes application/octet-stream). An
     * unparsable type is related to nothing.
     */
    public static boolean isRelatedMimeType(String mimeType, String otherMimeType) {
        MediaTypeRegistry registry = MimeTypes.getDefaultMimeTypes().getMediaTypeRegistry();
        MediaType type = MediaType.parse(mimeType);
        MediaType other = MediaType.parse(otherMimeType);
        if (type == null || other == null) {
            return false;
        }
        type = registry.normalize(type);
        other = registry.normalize(other);
        return type.equals(other) || registry.isSpecializationOf(type, other) || registry.isSpecializationOf(other, type);
    }
}
