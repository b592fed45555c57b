/*
 * The input for renewing an API key, with an optional custom value.
 */
package com.mineza.gamma.module.aim.core.subscription.model;

import org.jspecify.annotations.Nullable;

public interface RenewApiKeyCommand {
    @Nullable String customApiKey();
}
