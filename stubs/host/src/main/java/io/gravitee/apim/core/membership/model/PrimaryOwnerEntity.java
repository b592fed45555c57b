// Stand-in for the host's type: the user (or group) owning an API.
package io.gravitee.apim.core.membership.model;

import lombok.Builder;

@Builder(toBuilder = true)
public record PrimaryOwnerEntity(String id, String email, String displayName, Type type) {
    public enum Type {
        USER,
        GROUP,
    }
}
