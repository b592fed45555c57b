/*
 * Wraps a technical failure from the upstream service with a message, an optional upstream status
 * code and, in the second constructor, the cause.
 */
package com.mineza.gamma.module.aim.core.identity.exception;

import io.gravitee.apim.core.exception.TechnicalDomainException;

import org.jspecify.annotations.Nullable;

    public class AmUpstreamException extends TechnicalDomainException {

        /**
         * Null when the thrower had no upstream status to give; upstreamStatus() returns it as
         * stored.
         */
        private final @Nullable Integer upstreamStatus;

        public AmUpstreamException(String message, @Nullable Integer upstreamStatus) {
            super(message);
            this.upstreamStatus = upstreamStatus;
        }

        public AmUpstreamException(String message, @Nullable Integer upstreamStatus, Throwable cause) {
            super(message, cause);
            this.upstreamStatus = upstreamStatus;
        }

        public @Nullable Integer upstreamStatus() {
            return upstreamStatus;
        }
    }
