/*
 * Rejects a connection cron that cannot produce an accepted schedule. The message asks for the
 * five-field form: minute, hour, day of month, month, day of week. The overrides report status 400
 * with code ScimInvalidCron.
 */
package com.mineza.gamma.authorization.core.scim.exception;

import com.mineza.gamma.authorization.core.exception.AuthzHttpError;

import io.gravitee.apim.core.exception.ValidationDomainException;

/** A connection whose cron will not produce a schedule the system accepts. */
public class ScimInvalidCronException extends ValidationDomainException implements AuthzHttpError {

    public ScimInvalidCronException(String cron) {
        // The cron text is quoted exactly as given, and string concatenation turns a null cron
        // into the text 'null'.
        super(
            "'" +
            cron +
            "' is not a schedule this connection can run on. Give five fields: minute, hour, day of month, month, day of week."
        );
    }

    @Override
    public int getHttpStatusCode() {
        return 400;
    }

    @Override
    public String getErrorCode() {
        return "ScimInvalidCron";
    }
}
