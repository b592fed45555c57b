/*
 * Normalises an Azure endpoint by cutting it at the first '?' and trimming trailing slashes. v1
 * then appends /openai/v1 unless it is already there and keeps the query. resource drops a
 * trailing /openai/v1 and never returns the query.
 */
package com.mineza.gamma.module.aim.core.provider.model;

import java.util.Locale;

/** Derives the {@code /openai/v1} surface and the resource root from an Azure endpoint. */
public final class AzureFoundrySurface {

  public static final String V1_PATH = "/openai/v1";

  private AzureFoundrySurface() {}

  public static String v1(String endpoint) {
    var s = split(endpoint);
    return (isV1Path(s.host()) ? s.host() : s.host() + V1_PATH) + s.query();
  }

  public static String resource(String endpoint) {
    var host = split(endpoint).host();
    return isV1Path(host) ? host.substring(0, host.length() - V1_PATH.length()) : host;
  }

  public static boolean isV1Path(String pathOrAddress) {
    return pathOrAddress.toLowerCase(Locale.ROOT).endsWith(V1_PATH);
  }

  private static Split split(String endpoint) {
    var trimmed = endpoint.trim();
    var q = trimmed.indexOf('?');
    var host = q < 0 ? trimmed : trimmed.substring(0, q);
    var query = q < 0 ? "" : trimmed.substring(q);
    // Trailing slashes are removed first, so a path ending in /openai/v1/ still matches and no
    // double slash is built.
    while (host.endsWith("/")) {
      host = host.substring(0, host.length() - 1);
    }
    return new Split(host, query);
  }

  private record Split(String host, String query) {}
}
