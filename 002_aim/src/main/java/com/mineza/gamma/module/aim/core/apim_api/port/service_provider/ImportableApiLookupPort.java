package com.mineza.gamma.module.aim.core.apim_api.port.service_provider;

import com.mineza.gamma.module.aim.core.identity.model.User;

import org.jspecify.annotations.Nullable;

public interface ImportableApiLookupPort {

  /**
   * Reports a status instead of throwing, and the caller decides how each status is refused.
   */
  ApiLookup find(String organizationId, String environmentId, String apiId, User viewer);

  /** Whether an API is retrievable and importable; {@link #NOT_IMPORTABLE} means retrievable but not a V4 HTTP proxy with an OpenAPI spec. */
  enum Status {
    IMPORTABLE,
    NOT_FOUND,
    FORBIDDEN,
    NOT_IMPORTABLE,
  }

  /** The resolved name, present only when the status is {@link Status#IMPORTABLE}. */
  record ApiLookup(Status status, @Nullable String name) {
    public static ApiLookup importable(String name) {
      return new ApiLookup(Status.IMPORTABLE, name);
    }

    public static ApiLookup of(Status status) {
      // Any status built here carries a null name, even IMPORTABLE. Use importable(name) for that
      // case.
      return new ApiLookup(status, null);
    }
  }
}
