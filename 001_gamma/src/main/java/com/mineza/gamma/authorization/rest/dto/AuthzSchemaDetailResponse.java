/*
 * Detailed view of one stored schema: its text, targets, timestamps, parser warnings and whether
 * the text parses.
 */
package com.mineza.gamma.authorization.rest.dto;

import java.time.Instant;
import java.util.List;
import java.util.Set;

public record AuthzSchemaDetailResponse(
    String id,
    String name,
    String text,
    Set<String> targets,
    Instant createdAt,
    Instant updatedAt,
    List<String> warnings,
    boolean parses
) {}
