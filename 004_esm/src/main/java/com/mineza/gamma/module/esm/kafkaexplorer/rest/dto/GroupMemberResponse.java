/*
 * A group member's id, name and role name, all held as strings.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

public record GroupMemberResponse(String id, String name, String roleName) {}
