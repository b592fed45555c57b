package com.mineza.gamma.module.aim.infra.service_provider.apim;

import io.gravitee.apim.core.exception.ConflictDomainException;
import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.rest.api.service.exceptions.AbstractManagementException;

import java.net.HttpURLConnection;
import java.util.function.Supplier;

/**
 * Translates APIM service refusals into the domain's failures. A <b>client error</b> (4xx) becomes a domain
 * exception carrying APIM's message; a <b>server failure</b> (5xx) is rethrown unchanged for the global handler.
 */
public final class ApimRefusals {

    private ApimRefusals() {}

    /** A service call that returns nothing. */
    public static void asDomain(Runnable apimCall) {
        // The no-result call is run through the Supplier overload so both forms share one
        // translation; its null return is dropped.
        asDomain(() -> {
            apimCall.run();
            return null;
        });
    }

    /** A service call that returns a value. */
    public static <T> T asDomain(Supplier<T> apimCall) {
        // Only AbstractManagementException is translated; any other exception thrown by the call
        // passes through untouched.
        try {
            return apimCall.get();
        } catch (AbstractManagementException e) {
            // a server failure is rethrown as is, for the global handler
            if (e.getHttpStatusCode() >= 500) {
                throw e;
            }
            // a client error becomes a domain failure carrying APIM's message
            throw switch (e.getHttpStatusCode()) {
                // 409 becomes a conflict and 404 becomes not-found. Every other code below 500,
                // such as 400 or 403, becomes a validation failure.
                case HttpURLConnection.HTTP_CONFLICT -> conflictCausedBy(e);
                case HttpURLConnection.HTTP_NOT_FOUND -> new NotFoundDomainException(e.getMessage(), e);
                default -> new ValidationDomainException(e.getMessage(), e);
            };
        }
    }

    /**
     * A conflict carrying APIM's message, with the refusal itself as its cause.
     */
    private static ConflictDomainException conflictCausedBy(AbstractManagementException refusal) {
        // The conflict is built from the message alone, so the refusal is attached as its cause
        // afterwards.
        var conflict = new ConflictDomainException(refusal.getMessage());
        conflict.initCause(refusal);
        return conflict;
    }
}
