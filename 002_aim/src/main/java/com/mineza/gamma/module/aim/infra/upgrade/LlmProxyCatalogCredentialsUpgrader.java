/*
 * Converts catalog-kind providers stored on LLM proxies from a single authSecret field to a
 * credentials document keyed by the credential field name of their source's auth type. First,
 * every llm-provider catalog source is read into a map from its id to its authMethod.type. Then
 * each proxy with a catalog provider is streamed, its provider documents are edited in memory, and
 * the whole providers array is written back when something changed. The key comes from parsing the
 * type as an AuthMethod.Type and asking LlmProviderCredentialKeys for its field name. Only runtime
 * failures make upgrade return false.
 */
package com.mineza.gamma.module.aim.infra.upgrade;

import com.mineza.gamma.module.aim.core.source.model.AuthMethod;
import com.mineza.gamma.module.aim.infra.service_provider.llm.LlmProviderCredentialKeys;

import io.gravitee.node.api.upgrader.Upgrader;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.bson.Document;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * Migrates the LLM proxies whose catalog providers carry a single {@code authSecret} instead of a
 * {@code credentials} map to the current per-auth-type shape.
 *
 * <p>The credential key is rebuilt from the {@code authMethod.type} the provider source declares in
 * the catalog; the secret itself is kept verbatim. A catalog provider whose source is unresolvable
 * keeps its {@code authSecret} untouched and a warning is logged.
 *
 * <p>Idempotent (providers that already carry {@code credentials} are skipped); a failure is
 * retried on the next start.
 */
public class LlmProxyCatalogCredentialsUpgrader implements Upgrader {

    private static final Logger log = NodeLoggerFactory.getLogger(LlmProxyCatalogCredentialsUpgrader.class);

    private static final String SOURCES = "aim_catalog_sources";
    private static final String LLM_PROVIDER_TYPE = "llm-provider";

    private final MongoOperations mongo;
    private final String proxiesCollection;
    private final String sourcesCollection;

    public LlmProxyCatalogCredentialsUpgrader(MongoOperations mongo, String collectionPrefix) {
        this.mongo = mongo;
        this.proxiesCollection = collectionPrefix + "aim_llm_proxies";
        this.sourcesCollection = collectionPrefix + SOURCES;
    }

    @Override
    public boolean upgrade() {
        try {
            // The source map is built in full before any proxy is touched, so each provider lookup
            // is an in-memory map read.
            Map<String, String> authTypeBySourceId = loadLlmProviderAuthTypes();
            int migrated = rewriteCredentials(authTypeBySourceId);
            if (migrated > 0) {
                log.info("LLM proxy catalog credentials migration: rewrote authSecret on {} proxy document(s)", migrated);
            }
            return true;
        } catch (RuntimeException e) {
            log.error("LLM proxy catalog credentials migration failed; will retry on the next start", e);
            return false;
        }
    }

    @Override
    public int getOrder() {
        return 510;
    }

    @Override
    public String identifier() {
        return "aim-llm-proxy-catalog-credentials-v1";
    }

    private Map<String, String> loadLlmProviderAuthTypes() {
        Map<String, String> byId = new HashMap<>();
        Query query = new Query(Criteria.where("definition.type").is(LLM_PROVIDER_TYPE));
        // The projection keeps only the id and the auth type, which is all the map needs.
        query.fields().include("_id").include("definition.authMethod.type");
        try (Stream<Document> sources = mongo.stream(query, Document.class, sourcesCollection)) {
            Iterator<Document> cursor = sources.iterator();
            while (cursor.hasNext()) {
                Document source = cursor.next();
                Document definition = source.get("definition", Document.class);
                Document authMethod = definition == null ? null : definition.get("authMethod", Document.class);
                String type = authMethod == null ? null : authMethod.getString("type");
                if (type != null) {
                    // Keys are String.valueOf of the _id, so they can be matched against the
                    // string catalogSourceId on providers. Sources without an auth type are left
                    // out, and their providers then resolve no key.
                    byId.put(String.valueOf(source.get("_id")), type);
                }
            }
        }
        return byId;
    }

    private int rewriteCredentials(Map<String, String> authTypeBySourceId) {
        int migrated = 0;
        Query query = new Query(Criteria.where("providers.kind").is("catalog"));
        // The whole providers array is fetched because the update replaces it as a unit,
        // non-catalog providers included.
        query.fields().include("_id").include("providers");
        try (Stream<Document> proxies = mongo.stream(query, Document.class, proxiesCollection)) {
            Iterator<Document> cursor = proxies.iterator();
            while (cursor.hasNext()) {
                Document proxy = cursor.next();
                // migrateProxy edits the provider documents inside this proxy in place, so
                // proxy.get("providers") below already holds the rewritten array.
                if (migrateProxy(proxy, authTypeBySourceId)) {
                    mongo.updateFirst(
                        new Query(Criteria.where("_id").is(proxy.get("_id"))),
                        new Update().set("providers", proxy.get("providers")),
                        proxiesCollection
                    );
                    // Counts proxies, not providers: a proxy with three migrated providers adds
                    // one.
                    migrated++;
                }
            }
        }
        return migrated;
    }

    /** @return {@code true} if at least one provider was rewritten. */
    @SuppressWarnings("unchecked")
    private boolean migrateProxy(Document proxy, Map<String, String> authTypeBySourceId) {
        List<Document> providers = (List<Document>) proxy.get("providers");
        // A proxy whose providers field is absent is reported as unchanged and is not written.
        if (providers == null) {
            return false;
        }
        boolean changed = false;
        for (Document provider : providers) {
            if (!"catalog".equals(provider.getString("kind"))) {
                continue;
            }
            if (provider.containsKey("credentials")) {
                continue; // already migrated — idempotent re-run
            }
            // A provider with no authSecret still gets an empty credentials document, because
            // credentialsFor returns one for a null secret.
            String authSecret = provider.getString("authSecret");
            String authType = authTypeBySourceId.get(provider.getString("catalogSourceId"));
            // Both an unknown source id and a type without a credential field end here, but only
            // when there is a secret to keep.
            if (authSecret != null && keyFor(authType).isEmpty()) {
                // The source declares no auth type that maps to a credential key (or no longer
                // exists): leave the secret in place rather than guessing a key, and warn the operator.
                log.warn(
                    "LLM proxy catalog credentials migration: source {} is unresolvable, leaving legacy authSecret in place",
                    provider.getString("catalogSourceId")
                );
                continue;
            }
            // Example: a provider with catalogSourceId s1 and authSecret x, where s1 maps to a
            // type whose field name is k, ends with credentials {k: x} and no authSecret.
            provider.put("credentials", credentialsFor(authType, authSecret));
            provider.remove("authSecret");
            changed = true;
        }
        return changed;
    }

    private static Document credentialsFor(@Nullable String authType, @Nullable String authSecret) {
        // No secret means nothing to store, whatever the type.
        if (authSecret == null) {
            return new Document();
        }
        return keyFor(authType).map(key -> new Document(key, authSecret)).orElseGet(Document::new);
    }

    private static Optional<String> keyFor(@Nullable String authType) {
        // Empty when the type is null, is not an AuthMethod.Type name, or has no field name in
        // LlmProviderCredentialKeys.
        return parseType(authType).flatMap(LlmProviderCredentialKeys::fieldName);
    }

    private static Optional<AuthMethod.Type> parseType(@Nullable String authType) {
        if (authType == null) {
            return Optional.empty();
        }
        try {
            // valueOf needs the exact constant name, so a type that differs only in case counts as
            // unknown.
            return Optional.of(AuthMethod.Type.valueOf(authType));
        } catch (IllegalArgumentException unknownType) {
            return Optional.empty();
        }
    }
}
