/*
 * Converts between A2aProxyMongo documents, creation commands and the core A2aProxyGammaRecord
 * through static methods on a class that cannot be instantiated.
 */
package com.mineza.gamma.module.aim.infra.repository.a2a.document;

import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyGammaRecord;
import com.mineza.gamma.module.aim.core.a2a.model.CreateA2aProxyCommand;

import java.time.Instant;

/** Maps between {@link A2aProxyMongo} documents and the core record. */
public final class A2aProxyDocumentMapper {

    private A2aProxyDocumentMapper() {}

    /**
     * apiId becomes the document id, and name, description, context path, target URL and upstream
     * auth come from the command. The caller supplies the environment, organization, creating user
     * and creation time.
     */
    public static A2aProxyMongo toDocument(String apiId, CreateA2aProxyCommand command, String entityId,
                                           String environmentId, String organizationId, String userId, Instant now) {
        return new A2aProxyMongo(apiId, entityId, command.name(), command.description(), command.contextPath(),
            command.targetUrl(), command.upstreamAuth(), environmentId, organizationId, userId, now);
    }

    public static A2aProxyGammaRecord toGammaRecord(A2aProxyMongo doc) {
        return new A2aProxyGammaRecord(doc.id(), doc.entityId(), doc.name(), doc.description(), doc.contextPath(),
            doc.targetUrl(), doc.upstreamAuth(), doc.environmentId(), doc.organizationId(), doc.createdByUserId(),
            doc.createdAt());
    }

    public static A2aProxyMongo toDuplicateDocument(A2aProxyMongo source, String newApiId, String newEntityId,
                                                    String newContextPath, String organizationId,
                                                    String primaryOwnerUserId, Instant now) {
        // The copy keeps the source's name, description, target URL, upstream auth and
        // environment. It takes a new id, entity id and context path, and records the given
        // organization and primary owner as creator, with now as creation time.
        return new A2aProxyMongo(newApiId, newEntityId, source.name(), source.description(), newContextPath,
            source.targetUrl(), source.upstreamAuth(), source.environmentId(), organizationId, primaryOwnerUserId, now);
    }
}
