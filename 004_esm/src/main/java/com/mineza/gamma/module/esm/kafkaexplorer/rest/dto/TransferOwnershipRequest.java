/*
 * Names the new owner by user id and external reference, together with the role the current
 * primary owner takes.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

public record TransferOwnershipRequest(
        String userId,
        String externalReference,
        String currentPrimaryOwnerNewRole) {}
