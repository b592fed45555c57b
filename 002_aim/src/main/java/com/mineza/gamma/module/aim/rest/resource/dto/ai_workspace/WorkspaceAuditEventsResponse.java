package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import java.util.List;

/**
 * The event types present in a workspace's audit trail.
 */
public record WorkspaceAuditEventsResponse(List<String> data) {}
