// Stand-in for the host's type: what a membership refers to.
package io.gravitee.apim.core.member.model;

public enum MembershipReferenceType {
    EXPLORER,
}
