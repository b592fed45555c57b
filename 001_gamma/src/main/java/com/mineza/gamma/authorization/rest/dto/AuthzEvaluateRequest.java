package com.mineza.gamma.authorization.rest.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

/** With {@code includeDrafts} the draft policies take part too; otherwise only deployed ones. */
public record AuthzEvaluateRequest(@NotEmpty List<@Valid AuthzEvaluateCell> requests, boolean includeDrafts) {}
