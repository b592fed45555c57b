// Stand-in for the host's type: the kind of member.
package io.gravitee.apim.core.member.model;

public enum MembershipMemberType {
    USER,
    GROUP,
}
