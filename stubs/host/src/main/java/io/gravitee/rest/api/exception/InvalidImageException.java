// Stand-in for the host's type: an image that is not a well-formed data URI of a known image type.
package io.gravitee.rest.api.exception;

public class InvalidImageException extends Exception {

    public InvalidImageException(String message) {
        super(message);
    }
}
