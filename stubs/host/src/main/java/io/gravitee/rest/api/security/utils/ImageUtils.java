// Stand-in for the host's type: checks inline images given as base64 data URIs.
package io.gravitee.rest.api.security.utils;

import io.gravitee.rest.api.exception.InvalidImageException;
import java.util.Base64;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ImageUtils {

    private static final Pattern DATA_URI = Pattern.compile("^data:(image/[a-z0-9.+-]+);base64,(.+)$", Pattern.DOTALL);
    private static final Set<String> TYPES = Set.of("image/png", "image/jpeg", "image/jpg", "image/gif", "image/svg+xml", "image/webp", "image/bmp");
    private static final int MAX_BYTES = 500_000;

    private ImageUtils() {}

    public static void verify(String picture) throws InvalidImageException {
        if (picture == null) {
            throw new InvalidImageException("The image is empty");
        }
        Matcher m = DATA_URI.matcher(picture.trim());
        if (!m.matches() || !TYPES.contains(m.group(1))) {
            throw new InvalidImageException("The image is not a data URI of a known image type");
        }
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(m.group(2).trim());
        } catch (IllegalArgumentException e) {
            throw new InvalidImageException("The image is not valid base64");
        }
        if (bytes.length == 0 || bytes.length > MAX_BYTES) {
            throw new InvalidImageException("The image size is not accepted");
        }
    }

    /** Verifies the image; it is kept at its size (no rescaling here). */
    public static String verifyAndRescale(String picture) throws InvalidImageException {
        verify(picture);
        return picture;
    }
}
