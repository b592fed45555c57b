package com.mineza.gamma.module.aim.core.provider.exception;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * A model whose ID cannot be served by this provider.
 */
public class ProviderModelUnavailableException extends ValidationDomainException {

    /**
     * This counts code points, not chars.
     */
    private static final int ECHOED_LENGTH = 200;

    public ProviderModelUnavailableException(String message) {
        super(message, "provider.model.unavailable");
    }

    /** A model ID that is not well-formed; it is echoed truncated to {@code ECHOED_LENGTH} code points. */
    public static ProviderModelUnavailableException malformed(String model) {
        // Counting and cutting by code points never splits a surrogate pair. For example, a
        // 250-code-point ID is echoed as its first 200 plus "…", and one of exactly 200 is echoed
        // whole.
        String echoed = model.codePointCount(0, model.length()) > ECHOED_LENGTH
            ? model.substring(0, model.offsetByCodePoints(0, ECHOED_LENGTH)) + "…"
            : model;
        return new ProviderModelUnavailableException(
            "Model ID [" +
            echoed +
            "] is not a Gemini Enterprise Agent Platform model ID. Use the ID Google lists, made" + " of letters, digits, '.', '_', '-' and '@'."
        );
    }

    /** A Claude model given to a provider that serves Google's Gemini models. */
    public static ProviderModelUnavailableException otherPublisher(String model, boolean apiKey) {
        // apiKey only picks the closing hint. An API key cannot reach Claude models, so moving the
        // model to another provider is suggested only without one.
        return new ProviderModelUnavailableException(
            "Model [" +
            model +
            "] is a Claude model, and this provider serves Google's Gemini models." +
            (apiKey
                ? " An API key calls Gemini models only."
                : " Add it to a provider with the Anthropic publisher.")
        );
    }
}
