/*
 * A member's id, display name, email and roles, where each role is a pair of a scope and a name.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

import java.util.List;

public record MemberResponse(
        String id,
        String displayName,
        String email,
        List<MemberRole> roles) {

    /**
     * Nested record, so each role keeps its scope next to its name.
     */
    public record MemberRole(String scope, String name) {}
}
