/*
 * Report on two schema documents that meet: where they meet, whether their scope matches, and the
 * conflicts and ambiguities found between them.
 */
package com.mineza.gamma.authorization.rest.dto;

import java.util.List;

/**
 * Two documents composed on one PDP.
 *
 * @param sameScope whether both documents are placed on the same gateways of the same environment
 */
public record AuthzSchemaMeetingResponse(List<Document> documents, String place, boolean sameScope, List<Conflict> conflicts, List<Ambiguity> ambiguities) {

    /** @param foreign the document belongs to another environment, so its id and name are withheld */
    public record Document(String id, String name, String target, boolean foreign, boolean parses) {}

    /**
     * One clash between the two documents, given by its kind and key.
     */
    public record Conflict(String kind, String key) {}

    /**
     * A bare name that resolves to several qualified keys.
     */
    public record Ambiguity(String kind, String bareName, List<String> keys) {}
}
