/*
 * Carries a user id, an external reference and a role name; the record checks none of them, so any
 * may be null.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

public record AddMemberRequest(String userId, String externalReference, String roleName) {}
