// Stand-in for the host's type: one address the gateway exposes for an API.
package io.gravitee.apim.core.api.model;

public record ExposedEntrypoint(String value) {}
