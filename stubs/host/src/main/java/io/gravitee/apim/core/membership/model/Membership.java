// Stand-in for the host's type: a member (user or group) holding a role on a reference (e.g. a Kafka explorer connection).
package io.gravitee.apim.core.membership.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class Membership {

    private String id;
    private String memberId;
    private Type memberType;
    private ReferenceType referenceType;
    private String referenceId;
    private String roleName;

    public enum Type {
        USER,
        GROUP,
    }

    public enum ReferenceType {
        EXPLORER,
        API,
        API_PRODUCT,
        /** A user's membership of a group. */
        GROUP,
    }
}
