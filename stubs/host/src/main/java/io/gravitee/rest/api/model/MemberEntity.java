// Stand-in for the host's type: a member (user or group) of a reference with its roles.
package io.gravitee.rest.api.model;

import java.util.List;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class MemberEntity {

    String id;
    MembershipMemberType type;
    String displayName;
    String email;
    List<RoleEntity> roles;
}
