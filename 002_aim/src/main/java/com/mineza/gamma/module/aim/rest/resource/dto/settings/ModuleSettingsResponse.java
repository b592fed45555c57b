package com.mineza.gamma.module.aim.rest.resource.dto.settings;

import java.util.List;

/**
 * Module settings: the UI feature flags enabled for the module.
 */
public record ModuleSettingsResponse(List<String> features) {
}
