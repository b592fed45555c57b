package com.mineza.gamma.module.aim.rest.resource.dto.identity;

import org.jspecify.annotations.Nullable;

/**
 * Toggles SPIFFE; the trust domain, subject and match mode are all nullable.
 */
public record SetSpiffeRequest(boolean enabled, @Nullable String trustDomain, @Nullable String subject, @Nullable String subjectMatchMode) {}
