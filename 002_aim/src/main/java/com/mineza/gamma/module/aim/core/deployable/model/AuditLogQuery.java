/*
 * Paged audit log filter with optional time bounds and an optional list of event names.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.List;
import org.jspecify.annotations.Nullable;

public record AuditLogQuery(int page, int perPage, @Nullable Long from, @Nullable Long to, @Nullable List<String> events) {}
