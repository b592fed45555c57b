package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

/** Broadcast result: only the recipient count is surfaced. */
public record SendBroadcastResponse(int recipientCount) {}
