// Stand-in for the host's type: a request to add a member.
package io.gravitee.apim.core.membership.model;

import lombok.Builder;

@Builder
public record AddMember(String userId, String externalReference, String roleName) {}
