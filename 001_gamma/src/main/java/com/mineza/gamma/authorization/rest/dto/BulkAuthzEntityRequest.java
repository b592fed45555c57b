package com.mineza.gamma.authorization.rest.dto;

import jakarta.validation.constraints.NotNull;

import java.util.List;

/** Items are validated one by one, so one bad item does not sink the others. */
public record BulkAuthzEntityRequest(@NotNull List<AuthzEntityRequest> entities) {}
