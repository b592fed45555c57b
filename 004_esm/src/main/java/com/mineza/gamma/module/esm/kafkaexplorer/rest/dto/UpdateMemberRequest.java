/*
 * Carries only a role name.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

public record UpdateMemberRequest(String roleName) {}
