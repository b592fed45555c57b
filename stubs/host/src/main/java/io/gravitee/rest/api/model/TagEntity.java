// Stand-in for the host's type: a sharding tag.
package io.gravitee.rest.api.model;

public record TagEntity(String id, String key, String name, String referenceId, TagReferenceType referenceType) {
    public String getKey() {
        return key;
    }
}
