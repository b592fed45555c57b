package com.mineza.gamma.module.aim.infra.repository.llm.document;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * MongoDB persistence model for an LLM proxy. Sub-records mirror the core domain shapes but carry no validation; mapping
 * to/from the core domain lives in {@code LlmProxyDocumentMapper}.
 */
@Document(collection = "#{@environment.getProperty('management.mongodb.prefix')}aim_llm_proxies")
public record LlmProxyMongo(
    @Id String id,
    String entityId,
    String name,
    String version,
    @Nullable String description,
    String type,
    List<Provider> providers,
    EntrypointConfig entrypointConfig,
    Instant createdAt,
    Instant updatedAt,
    String organizationId,
    String environmentId,
    String primaryOwnerUserId,
    @Nullable List<String> deployedProviderIds
) {
    /** Constructor leaving {@code deployedProviderIds} unset. */
    public LlmProxyMongo(
        String id,
        String entityId,
        String name,
        String version,
        @Nullable String description,
        String type,
        List<Provider> providers,
        EntrypointConfig entrypointConfig,
        Instant createdAt,
        Instant updatedAt,
        String organizationId,
        String environmentId,
        String primaryOwnerUserId
    ) {
        // The mapper always uses this constructor, so documents it creates or duplicates carry no
        // deployedProviderIds.
        this(
            id,
            entityId,
            name,
            version,
            description,
            type,
            providers,
            entrypointConfig,
            createdAt,
            updatedAt,
            organizationId,
            environmentId,
            primaryOwnerUserId,
            null
        );
    }

    @Id
    public String id() {
        return id;
    }

    /**
     * contextPath is always set and stays the single path when paths is null or empty.
     */
    public record EntrypointConfig(
        String contextPath,
        boolean trackTokensInStream,
        boolean injectTokenUsageHeaders,
        /** Additional multi-entrypoint rows. Nullable so documents with a single path only still deserialize. */
        @Nullable List<EntrypointPath> paths,
        /** Option bag, stored opaquely. Nullable. */
        @Nullable Map<String, Object> options
    ) {
        /** Constructor for a single {@code contextPath} without additional paths or options. */
        public EntrypointConfig(String contextPath, boolean trackTokensInStream, boolean injectTokenUsageHeaders) {
            // Used for duplicates. Both nullable parts are null, so the mapper reads the document
            // back as one row from contextPath.
            this(contextPath, trackTokensInStream, injectTokenUsageHeaders, null, null);
        }
    }

    /**
     * Additional multi-entrypoint row mirroring {@code LlmEntrypointPath}: a {@code path} plus an optional {@code host} and
     * an {@code overrideAccess} flag.
     */
    public record EntrypointPath(String path, @Nullable String host, boolean overrideAccess) {}

    /** Flattened {@link com.mineza.gamma.module.aim.core.llm.model.LlmProvider}. */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "kind")
    @JsonSubTypes({
        // These names are the stored values of the kind property. Renaming one leaves existing
        // documents with the old name unresolvable to a subtype.
        @JsonSubTypes.Type(value = Provider.Inline.class, name = "inline"),
        @JsonSubTypes.Type(value = Provider.Catalog.class, name = "catalog"),
        @JsonSubTypes.Type(value = Provider.Managed.class, name = "managed"),
    })
    public sealed interface Provider {
        /**
         * @param providerConfiguration cloud-specific sub-config; nullable.
         */
        record Inline(
            String name,
            String provider,
            String target,
            Auth authentication,
            List<Model> models,
            @Nullable Governance governance,
            @Nullable ProviderConfig providerConfiguration
        ) implements Provider {}

        /**
         * Cloud-specific provider sub-config: a {@code type} discriminant plus nullable flat fields.
         */
        record ProviderConfig(String type, @Nullable String projectId, @Nullable String location, @Nullable String publisher) {}

        /**
         * @param catalogSourceId id of the catalog source backend.
         * @param credentials stored catalog credential material.
         * @param authSecret legacy single secret, only read as a fallback when {@code credentials} is absent and never written.
         * @param models selected catalog models.
         */
        record Catalog(
            String catalogSourceId,
            @Nullable Map<String, String> credentials,
            @Nullable String authSecret,
            List<CatalogModel> models,
            @Nullable Governance governance
        ) implements Provider {}

        // aliases may be null on stored documents; the mapper turns null into an empty list on
        // read.
        record CatalogModel(String catalogId, @Nullable List<String> aliases, @Nullable String parametersOverride) {}

        // providerId holds a UUID string and is parsed with UUID.fromString on read.
        record Managed(String providerId, List<ManagedModel> models, @Nullable Governance governance) implements Provider {}

        record ManagedModel(String name, @Nullable List<String> aliases, @Nullable String parametersOverride) {}
    }

    /**
     * Prices are boxed Double, so an unset price stays null instead of becoming 0.0.
     */
    public record Model(
        String name,
        @Nullable Double inputPrice,
        @Nullable Double outputPrice,
        @Nullable Double cacheReadPrice,
        @Nullable Double cacheWritePrice,
        @Nullable List<String> aliases,
        @Nullable String parametersOverride
    ) {}

    /**
     * Flattened {@link com.mineza.gamma.module.aim.core.llm.model.ModelGovernance}: a {@code mode} discriminator, the
     * {@code prefixPolicy} name, the {@code aliasOnly} flag and the accept-unregistered {@code glob} (null otherwise).
     */
    public record Governance(String mode, String prefixPolicy, boolean aliasOnly, @Nullable String glob) {}

    /** Flattened {@link com.mineza.gamma.module.aim.core.llm.model.LlmProviderAuth}. */
    public record Auth(String type, @Nullable String headerName, @Nullable String apiKey, @Nullable String bearer, @Nullable String serviceAccountKey) {}
}
