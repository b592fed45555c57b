package com.mineza.gamma.authorization.core.scim.use_case;

import com.mineza.gamma.authorization.core.scim.exception.ScimInvalidCronException;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimCronParser;

import org.jspecify.annotations.Nullable;

/**
 * Shared cron check used when connection schedules are saved.
 */
final class ScimCronValidation {

    private ScimCronValidation() {}

    /**
     * Normalizes a raw cron input and rejects an expression the parser considers invalid, so a bad
     * expression fails on save.
     */
    @Nullable
    static String requireValidOrNull(@Nullable String cron, ScimCronParser parser) {
        // The input is normalized before validation, so the parser checks the form that will be
        // stored. A null result is returned without validation.
        var stored = ScimConnection.cronOrNull(cron);
        if (stored != null && !parser.isValid(stored)) {
            throw new ScimInvalidCronException(stored);
        }
        return stored;
    }
}
