// Stand-in for the host's type: the scope of a member's role.
package io.gravitee.apim.core.member.model;

public enum RoleScope {
    EXPLORER,
}
