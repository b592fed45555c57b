/*
 * One proxy route, holding a path prefix, an API path and a provider string.
 */
package com.mineza.gamma.module.edge.core.model;

public record Route(String pathPrefix, String apiPath, String provider) {}
