package com.mineza.gamma.module.aim.core.llm.model;

import org.jspecify.annotations.Nullable;

/**
 * Per-provider extras beyond format/url/auth/models.
 */
public sealed interface ProviderConfiguration
    permits ProviderConfiguration.VertexAi {
    /**
     * Vertex AI provider-specific config.
     *
     * @param projectId
     *            GCP project id; {@code null} when blank or missing.
     * @param location
     *            Vertex region. Defaults to {@code global} when blank/missing.
     * @param publisher
     *            which Vertex model garden publisher serves the models. Defaults to
     *            {@link Publisher#GOOGLE}.
     */
    record VertexAi(@Nullable String projectId, String location, Publisher publisher)
            implements ProviderConfiguration {
        /**
         * Normalises input: a blank projectId becomes null, a blank location becomes "global", and
         * a null publisher becomes GOOGLE. Location and publisher are therefore never null
         * afterwards.
         */
        public VertexAi {
            projectId = (projectId != null && !projectId.isBlank()) ? projectId : null;
            location = (location != null && !location.isBlank()) ? location : "global";
            publisher = publisher == null ? Publisher.GOOGLE : publisher;
        }
    }
}
