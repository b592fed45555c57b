package com.mineza.gamma.module.aim.infra.repository.llm.document;

import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyCommand;
import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyPlanCommand;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointPath;
import com.mineza.gamma.module.aim.core.llm.model.LlmModel;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProviderAuth;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxy;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.model.LlmRequestFormat;
import com.mineza.gamma.module.aim.core.llm.model.LlmRouting;
import com.mineza.gamma.module.aim.core.llm.model.LlmStatus;
import com.mineza.gamma.module.aim.core.llm.model.LlmType;
import com.mineza.gamma.module.aim.core.llm.model.ModelGovernance;
import com.mineza.gamma.module.aim.core.llm.model.ProviderConfiguration;
import com.mineza.gamma.module.aim.core.llm.model.Publisher;
import com.mineza.gamma.module.aim.core.shared.ProxyEntityId;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Maps between the persisted {@link LlmProxyMongo} document and the core {@link LlmProxy} domain value objects. Sealed
 * providers/governance are flattened to a {@code kind}/{@code type}/{@code mode} discriminator on write and resolved back on
 * read.
 */
public final class LlmProxyDocumentMapper {

    /**
     * Only static methods are offered, so instances are never created.
     */
    private LlmProxyDocumentMapper() {}

    public static LlmProxyMongo toDocument(
        String id,
        CreateLlmProxyCommand command,
        String environmentId,
        String organizationId,
        String primaryOwnerUserId,
        Instant now
    ) {
        // Uses the command's own entityId and then delegates to the overload that takes an
        // explicit entityId.
        return toDocument(id, command.entityId(), command, environmentId, organizationId, primaryOwnerUserId, now);
    }

    /**
     * Variant with an explicit {@code entityId} instead of the command's own.
     */
    public static LlmProxyMongo toDocument(
        String id,
        String entityId,
        CreateLlmProxyCommand command,
        String environmentId,
        String organizationId,
        String primaryOwnerUserId,
        Instant now
    ) {
        // createdAt and updatedAt both get the same instant, and the 13-argument constructor
        // leaves deployedProviderIds null. The type is stored as its enum name, which the readers
        // turn back into an enum with LlmType.valueOf.
        return new LlmProxyMongo(
            id,
            entityId,
            command.name(),
            command.version(),
            command.description(),
            command.type().name(),
            command.providers().stream().map(LlmProxyDocumentMapper::toProviderDocument).toList(),
            toDocument(command.entrypointConfig()),
            now,
            now,
            organizationId,
            environmentId,
            primaryOwnerUserId
        );
    }

    /**
     * Builds the clone document for duplicating an LLM proxy: {@code source}'s stored payload under the new {@code id},
     * {@code entityId}, context-path and version, with fresh timestamps. The {@link LlmProxyMongo.Provider} list is copied;
     * the entrypoint keeps only the context path and token flags.
     */
    public static LlmProxyMongo toDuplicateDocument(
        LlmProxyMongo source,
        String newId,
        String newEntityId,
        String newContextPath,
        String newVersion,
        String organizationId,
        String primaryOwnerUserId,
        Instant now
    ) {
        // The three-argument constructor leaves paths and options null, so on read
        // toEntrypointConfig exposes newContextPath as the clone's single entrypoint row.
        LlmProxyMongo.EntrypointConfig entrypointConfig = new LlmProxyMongo.EntrypointConfig(
            newContextPath,
            source.entrypointConfig().trackTokensInStream(),
            source.entrypointConfig().injectTokenUsageHeaders()
        );
        // environmentId is kept from the source, while organizationId and the owner come from the
        // arguments. deployedProviderIds is not carried over because the 13-argument constructor
        // sets it to null.
        return new LlmProxyMongo(
            newId,
            newEntityId,
            source.name(),
            newVersion,
            source.description(),
            source.type(),
            List.copyOf(source.providers()),
            entrypointConfig,
            now,
            now,
            organizationId,
            source.environmentId(),
            primaryOwnerUserId
        );
    }

    /**
     * Builds the full view from a document. Routing, status, the 0.0 figure and visibility are
     * fixed values here because the document does not store them. The owner carries only its user
     * id, and the two other fields are null.
     */
    public static LlmProxyDetail toDetail(LlmProxyMongo doc) {
        List<LlmProvider> providers = doc.providers().stream().map(LlmProxyDocumentMapper::toDomain).toList();
        // LlmType.valueOf throws IllegalArgumentException if the stored type string is not an enum
        // constant name.
        return new LlmProxyDetail(
            doc.id(),
            doc.entityId(),
            doc.name(),
            doc.description(),
            LlmType.valueOf(doc.type()),
            LlmRouting.RANDOM,
            providers,
            LlmStatus.RUNNING,
            0.0,
            countModels(doc),
            doc.entrypointConfig().contextPath(),
            doc.version(),
            LlmProxyDetail.Visibility.PUBLIC,
            doc.createdAt(),
            doc.updatedAt(),
            new LlmProxyDetail.PrimaryOwner(doc.primaryOwnerUserId(), null, null)
        );
    }

    /**
     * Reconstructs a {@link CreateLlmProxyCommand} from a stored {@link LlmProxyMongo}. {@code deploy} is not part of the
     * persisted shape and defaults to {@code false}.
     */
    public static CreateLlmProxyCommand toIntentCommand(LlmProxyMongo doc) {
        // The stored entrypoint rows, options and token flags are all passed on to the rebuilt
        // command.
        return new StoredIntentCommand(
            doc.name(),
            doc.version(),
            doc.description(),
            LlmType.valueOf(doc.type()),
            doc.entityId(),
            doc.providers().stream().map(LlmProxyDocumentMapper::toDomain).toList(),
            toEntrypointConfig(doc.entrypointConfig())
        );
    }

    /**
     * The stored {@link LlmProxyMongo} as a {@code CreateLlmProxyCommand}; {@code deploy} defaults to {@code false} and
     * {@link #plans()} is empty, as plans are not persisted on the LLM document.
     */
    private record StoredIntentCommand(
        String name,
        String version,
        @Nullable String description,
        LlmType type,
        @Nullable String storedEntityId,
        List<LlmProvider> providers,
        LlmEntrypointConfig entrypointConfig
    ) implements CreateLlmProxyCommand {
        /**
         * The stored id, falling back to one derived from the name for a proxy stored without one.
         */
        @Override
        public String entityId() {
            return ProxyEntityId.LLM.orFromName(storedEntityId, name);
        }

        @Override
        public List<? extends CreateLlmProxyPlanCommand> plans() {
            return List.of();
        }

        @Override
        public boolean deploy() {
            return false;
        }
    }

    /**
     * Lighter list shape. It exposes only the base contextPath and not the extra entrypoint rows,
     * and it uses the same fixed routing, status and 0.0 values as toDetail.
     */
    public static LlmProxy toListItem(LlmProxyMongo doc) {
        List<LlmProvider> providers = doc.providers().stream().map(LlmProxyDocumentMapper::toDomain).toList();
        return new LlmProxy(
            doc.id(),
            doc.name(),
            LlmType.valueOf(doc.type()),
            LlmRouting.RANDOM,
            providers,
            LlmStatus.RUNNING,
            0.0,
            countModels(doc),
            doc.entrypointConfig().contextPath(),
            null,
            List.of(),
            doc.updatedAt()
        );
    }

    /**
     * Adds up the models of every provider. For example, an Inline provider with 2 models and a
     * Catalog provider with 3 models give 5. The switch covers every permitted Provider record and
     * has no default, so a new record type makes this fail to compile until a case is added.
     */
    private static int countModels(LlmProxyMongo doc) {
        return doc
            .providers()
            .stream()
            .mapToInt(p ->
                switch (p) {
                    case LlmProxyMongo.Provider.Inline inline -> inline.models().size();
                    case LlmProxyMongo.Provider.Catalog catalog -> catalog.models().size();
                    case LlmProxyMongo.Provider.Managed managed -> managed.models().size();
                }
            )
            .sum();
    }

    /**
     * Copies the paths row by row into EntrypointPath records, while the context path, token flags
     * and options map are passed on unchanged.
     */
    public static LlmProxyMongo.EntrypointConfig toDocument(LlmEntrypointConfig config) {
        return new LlmProxyMongo.EntrypointConfig(
            config.contextPath(),
            config.trackTokensInStream(),
            config.injectTokenUsageHeaders(),
            config
                .paths()
                .stream()
                .map(p -> new LlmProxyMongo.EntrypointPath(p.path(), p.host(), p.overrideAccess()))
                .toList(),
            config.options()
        );
    }

    public static LlmEntrypointConfig toEntrypointConfig(LlmProxyMongo.EntrypointConfig doc) {
        // Multi-entrypoint rows are optional: a document without any exposes its single contextPath as the one row.
        List<LlmEntrypointPath> rows = (doc.paths() == null || doc.paths().isEmpty())
            ? List.of(LlmEntrypointPath.of(doc.contextPath()))
            : doc.paths().stream().map(p -> new LlmEntrypointPath(p.path(), p.host(), p.overrideAccess())).toList();
        // The token flags and options pass through unchanged, and options stays null when the
        // document has none.
        return new LlmEntrypointConfig(rows, doc.trackTokensInStream(), doc.injectTokenUsageHeaders(), doc.options());
    }

    // ── providers ────────────────────────────────────────────────────────────

    public static LlmProxyMongo.Provider toProviderDocument(LlmProvider provider) {
        // The switch has no default, so each sealed domain provider must map to its matching Mongo
        // record type.
        return switch (provider) {
            case LlmProvider.Inline inline -> new LlmProxyMongo.Provider.Inline(
                inline.name(),
                inline.provider().getValue(),
                inline.target(),
                toDocument(inline.authentication()),
                inline.models().stream().map(LlmProxyDocumentMapper::toDocument).toList(),
                toDocument(inline.governance()),
                toDocument(inline.providerConfiguration())
            );
            // The catalog source UUID is stored as a string. authSecret is always written as null,
            // so the legacy field is only ever read, through catalogCredentials.
            case LlmProvider.Catalog catalog -> new LlmProxyMongo.Provider.Catalog(
                catalog.catalogSourceId().toString(),
                catalog.credentials(),
                null,
                catalog
                    .models()
                    .stream()
                    .map(m ->
                        new LlmProxyMongo.Provider.CatalogModel(m.catalogId().toString(), m.aliases(), m.parametersOverride())
                    )
                    .toList(),
                toDocument(catalog.governance())
            );
            // The managed provider UUID is stored as a string, and each model keeps its name,
            // aliases and parameter override.
            case LlmProvider.Managed managed -> new LlmProxyMongo.Provider.Managed(
                managed.providerId().toString(),
                managed.models().stream().map(m -> new LlmProxyMongo.Provider.ManagedModel(m.name(), m.aliases(), m.parametersOverride())).toList(),
                toDocument(managed.governance())
            );
        };
    }

    // ── governance ───────────────────────────────────────────────────────────

    private static LlmProxyMongo.Governance toDocument(ModelGovernance governance) {
        // Flattens governance into a mode tag plus the prefix policy's enum name.
        return switch (governance) {
            // Registered-only governance keeps its aliasOnly flag and has no glob.
            case ModelGovernance.RegisteredOnly registered -> new LlmProxyMongo.Governance("REGISTERED_ONLY", registered.prefixPolicy().name(), registered.aliasOnly(), null);
            // Accept-unregistered governance always stores aliasOnly as false and keeps its glob.
            case ModelGovernance.AcceptUnregistered unregistered -> new LlmProxyMongo.Governance("ACCEPT_UNREGISTERED", unregistered.prefixPolicy().name(), false, unregistered.glob());
        };
    }

    /**
     * A null governance, which is allowed on every stored provider record, reads back as
     * ModelGovernance.defaultGovernance().
     */
    private static ModelGovernance toDomain(LlmProxyMongo.@Nullable Governance doc) {
        if (doc == null) {
            return ModelGovernance.defaultGovernance();
        }
        // PrefixPolicy.valueOf throws IllegalArgumentException for a stored name that is not an
        // enum constant.
        ModelGovernance.PrefixPolicy prefixPolicy = ModelGovernance.PrefixPolicy.valueOf(doc.prefixPolicy());
        // Only the exact tag ACCEPT_UNREGISTERED selects AcceptUnregistered, and that path ignores
        // aliasOnly. Any other mode, including REGISTERED_ONLY, is read as RegisteredOnly and
        // ignores glob.
        return "ACCEPT_UNREGISTERED".equals(doc.mode())
            ? new ModelGovernance.AcceptUnregistered(prefixPolicy, doc.glob())
            : new ModelGovernance.RegisteredOnly(prefixPolicy, doc.aliasOnly());
    }

    // ── provider configuration (Inline only) ─────────────────────────────────
    // The config is a sealed domain object; on Mongo it is a flat type-discriminated record.

    private static LlmProxyMongo.Provider.@Nullable ProviderConfig toDocument(@Nullable ProviderConfiguration configuration) {
        // The case null label makes the switch accept null, so an Inline provider without
        // configuration stores null.
        return switch (configuration) {
            case null -> null;
            // VertexAi is the only variant, written with the VERTEX_AI tag and its publisher's
            // enum name.
            case ProviderConfiguration.VertexAi vertexAi -> new LlmProxyMongo.Provider.ProviderConfig(
                "VERTEX_AI",
                vertexAi.projectId(),
                vertexAi.location(),
                vertexAi.publisher().name()
            );
        };
    }

    /**
     * The type tag is not checked on read, so every non-null stored config is rebuilt as VertexAi.
     */
    private static @Nullable ProviderConfiguration toDomain(LlmProxyMongo.Provider.@Nullable ProviderConfig doc) {
        if (doc == null) {
            return null;
        }
        // A config stored without a publisher defaults to GOOGLE. Otherwise Publisher.valueOf
        // parses the stored name and throws for an unknown one.
        Publisher publisher = doc.publisher() == null
            ? Publisher.GOOGLE
            : Publisher.valueOf(doc.publisher());
        return new ProviderConfiguration.VertexAi(doc.projectId(), doc.location(), publisher);
    }

    // ── auth ─────────────────────────────────────────────────────────────────

    private static LlmProxyMongo.Auth toDocument(LlmProviderAuth auth) {
        // Each auth variant writes its type tag plus only its own secret field, and every other
        // field is null.
        return switch (auth) {
            case LlmProviderAuth.None ignored -> new LlmProxyMongo.Auth("NONE", null, null, null, null);
            case LlmProviderAuth.ApiKey apiKey -> new LlmProxyMongo.Auth("API_KEY", apiKey.headerName(), apiKey.apiKey(), null, null);
            case LlmProviderAuth.Bearer bearer -> new LlmProxyMongo.Auth("BEARER", null, null, bearer.bearer(), null);
            // A service account keeps only its key in serviceAccountKey.
            case LlmProviderAuth.ServiceAccount serviceAccount -> new LlmProxyMongo.Auth("SERVICE_ACCOUNT", null, null, null, serviceAccount.serviceAccountKey());
        };
    }

    // ── models ───────────────────────────────────────────────────────────────

    private static LlmProxyMongo.Model toDocument(LlmModel model) {
        // The model fields are copied one to one, and null prices stay null.
        return new LlmProxyMongo.Model(
            model.name(),
            model.inputPrice(),
            model.outputPrice(),
            model.cacheReadPrice(),
            model.cacheWritePrice(),
            model.aliases(),
            model.parametersOverride()
        );
    }

    // ── document → domain ────────────────────────────────────────────────────

    private static LlmProvider toDomain(LlmProxyMongo.Provider doc) {
        // The switch has no default and is the read-side mirror of toProviderDocument.
        return switch (doc) {
            case LlmProxyMongo.Provider.Inline inline -> new LlmProvider.Inline(
                null,
                inline.name(),
                LlmRequestFormat.fromValue(inline.provider()),
                inline.target(),
                toDomain(inline.authentication()),
                inline.models().stream().map(LlmProxyDocumentMapper::toDomain).toList(),
                toDomain(inline.governance()),
                toDomain(inline.providerConfiguration())
            );
            // UUID.fromString throws IllegalArgumentException if a stored catalog source or
            // catalog model id is not a valid UUID. Null catalog aliases become an empty list.
            case LlmProxyMongo.Provider.Catalog catalog -> new LlmProvider.Catalog(
                UUID.fromString(catalog.catalogSourceId()),
                catalogCredentials(catalog),
                catalog
                    .models()
                    .stream()
                    .map(m ->
                        new LlmProvider.Catalog.Model(
                            UUID.fromString(m.catalogId()),
                            m.aliases() == null ? List.of() : m.aliases(),
                            m.parametersOverride()
                        )
                    )
                    .toList(),
                toDomain(catalog.governance())
            );
            // UUID.fromString parses the managed provider id and throws on a malformed value.
            case LlmProxyMongo.Provider.Managed managed -> new LlmProvider.Managed(
                UUID.fromString(managed.providerId()),
                managed.models().stream().map(m -> new LlmProvider.Managed.Model(m.name(), m.aliases(), m.parametersOverride())).toList(),
                toDomain(managed.governance())
            );
        };
    }

    /**
     * Catalog credentials: the {@code credentials} map when present, otherwise the legacy single {@code authSecret} field
     * restored as {@code {"authSecret": …}}, or an empty map when neither is set.
     */
    private static Map<String, String> catalogCredentials(LlmProxyMongo.Provider.Catalog catalog) {
        if (catalog.credentials() != null) {
            return catalog.credentials();
        }
        // Map.of gives an immutable map in both the legacy-secret case and the empty case.
        return catalog.authSecret() == null ? Map.of() : Map.of("authSecret", catalog.authSecret());
    }

    private static LlmProviderAuth toDomain(LlmProxyMongo.Auth auth) {
        // The match is on the stored type string. The default branch turns NONE, and any tag not
        // listed, into None.
        return switch (auth.type()) {
            // Only headerName and apiKey are read for API_KEY, even if other fields are filled in.
            case "API_KEY" -> new LlmProviderAuth.ApiKey(auth.headerName(), auth.apiKey());
            case "BEARER" -> new LlmProviderAuth.Bearer(auth.bearer());
            case "SERVICE_ACCOUNT" -> new LlmProviderAuth.ServiceAccount(auth.serviceAccountKey());
            default -> new LlmProviderAuth.None();
        };
    }

    /**
     * Null aliases become an empty list, so the domain model always gets a list.
     */
    private static LlmModel toDomain(LlmProxyMongo.Model doc) {
        return new LlmModel(
            doc.name(),
            doc.inputPrice(),
            doc.outputPrice(),
            doc.cacheReadPrice(),
            doc.cacheWritePrice(),
            doc.aliases() == null ? List.of() : doc.aliases(),
            doc.parametersOverride()
        );
    }
}
