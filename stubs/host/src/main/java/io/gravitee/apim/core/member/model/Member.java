// Stand-in for the host's type: a member and its roles on a reference.
package io.gravitee.apim.core.member.model;

import java.util.List;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class Member {

    String id;
    String displayName;
    String email;
    List<MembershipRole> roles;
}
