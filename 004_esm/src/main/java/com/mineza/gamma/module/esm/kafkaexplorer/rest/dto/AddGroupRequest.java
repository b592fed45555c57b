/*
 * Carries a group id and a role name as plain strings, which the record itself does not validate.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

public record AddGroupRequest(String groupId, String roleName) {}
