package com.mineza.gamma.module.aim.infra.adapter.shared;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.definition.model.v4.Api;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.definition.model.v4.listener.http.Path;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Helpers for extracting common fields from a v4 HTTP API definition.
 */
public final class V4HttpApiDefinitionAdapter {

  private static final Logger log = NodeLoggerFactory.getLogger(V4HttpApiDefinitionAdapter.class);

  /**
   * Jackson target for endpoint {@code configuration}.
   */
  private static final TypeReference<Map<String, Object>> CONFIGURATION_TYPE = new TypeReference<>() {};

  private V4HttpApiDefinitionAdapter() {
  }

  /**
   * Returns the first non-blank HTTP listener path, or {@code null} when the v4
   * definition has no HTTP listener with a path declared.
   */
  public static @Nullable String extractContextPath(final @Nullable Api v4Definition) {
    if (v4Definition == null || v4Definition.getListeners() == null) {
      return null;
    }

    // Non-HTTP listeners are skipped, and the first match follows listener order then path order.
    // For example, paths ["", "/orders"] give "/orders".
    return v4Definition.getListeners().stream()
      .filter(HttpListener.class::isInstance)
      .map(HttpListener.class::cast)
      .flatMap(listener -> listener.getPaths() == null ? Stream.empty() : listener.getPaths().stream())
      .map(Path::getPath)
      .filter(path -> path != null && !path.isBlank())
      .findFirst()
      .orElse(null);
  }

  /**
   * Searches every endpoint of every endpoint group for a non-blank string value of
   * {@code fieldName} in its JSON {@code configuration} blob.
   */
  public static @Nullable String extractEndpointConfigurationField(
    final @Nullable Api v4Definition,
    final String fieldName,
    final ObjectMapper objectMapper
  ) {
    if (v4Definition == null || v4Definition.getEndpointGroups() == null) {
      return null;
    }

    // The first endpoint whose configuration holds the field as a non-blank string wins.
    // Unparsable configurations are skipped instead of aborting the search.
    return v4Definition.getEndpointGroups().stream()
      .flatMap(group -> group.getEndpoints() == null ? Stream.empty() : group.getEndpoints().stream())
      .map(endpoint -> parseEndpointConfiguration(endpoint.getConfiguration(), objectMapper))
      .filter(Objects::nonNull)
      .map(configuration -> readStringField(configuration, fieldName))
      .filter(Objects::nonNull)
      .findFirst()
      .orElse(null);
  }

  /**
   * Returns the endpoint configuration parsed as a generic JSON map, or {@code null}
   * when the blob is blank or unparsable.
   */
  public static @Nullable Map<String, Object> parseEndpointConfiguration(
    final @Nullable String json,
    final ObjectMapper objectMapper
  ) {
    // Blank input returns null without logging.
    if (json == null || json.isBlank()) {
      return null;
    }

    try {
      // JSON that is not an object, such as an array, also fails here, because
      // MismatchedInputException is a JsonProcessingException.
      return objectMapper.readValue(json, CONFIGURATION_TYPE);
    } catch (final JsonProcessingException e) {
      // Only the message is logged and the failure is swallowed, so callers just see null.
      log.warn("Failed to parse endpoint configuration: {}", e.getMessage());
      return null;
    }
  }

  private static @Nullable String readStringField(
    final Map<String, Object> configuration,
    final String fieldName
  ) {
    final Object value = configuration.get(fieldName);
    // Non-string values are not converted. For example, a numeric 8080 yields null, not "8080".
    return value instanceof String s && !s.isBlank() ? s : null;
  }
}
