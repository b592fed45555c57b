// Stand-in for the host's type: the thing a membership refers to.
package io.gravitee.apim.core.member.model;

public record MembershipReference(MembershipReferenceType type, String id) {}
