// Stand-in for the host's type: a role name in a scope.
package io.gravitee.apim.core.member.model;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class MembershipRole {

    RoleScope scope;
    String name;
}
