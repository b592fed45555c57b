/*
 * Reports with a single boolean whether remote sources are enabled.
 */
package com.mineza.gamma.module.aim.catalog.rest.response;

public record SourcesSettingsResponse(
        boolean remoteEnabled
) {}
