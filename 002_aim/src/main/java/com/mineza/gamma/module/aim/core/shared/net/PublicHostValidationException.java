/*
 * An exception for a refused host. It carries a Reason so callers can tell a blank host, a private
 * host and an unresolvable host apart without parsing the message.
 */
package com.mineza.gamma.module.aim.core.shared.net;

/** A host refused by {@link PublicHostValidator}, with the reason it was refused. */
public class PublicHostValidationException extends RuntimeException {

    /**
     * Three outcomes of the host check: the host was blank, it is private, or it could not be
     * resolved.
     */
    public enum Reason {
        BLANK_HOST,
        PRIVATE_HOST,
        UNRESOLVABLE_HOST,
    }

    private final Reason reason;

    public PublicHostValidationException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    /**
     * Keeps the underlying failure, such as a lookup error, as the cause.
     */
    public PublicHostValidationException(Reason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public Reason reason() {
        return reason;
    }
}
