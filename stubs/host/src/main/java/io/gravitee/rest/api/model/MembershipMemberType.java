// Stand-in for the host's type: the kind of member.
package io.gravitee.rest.api.model;

public enum MembershipMemberType {
    USER,
    GROUP,
}
