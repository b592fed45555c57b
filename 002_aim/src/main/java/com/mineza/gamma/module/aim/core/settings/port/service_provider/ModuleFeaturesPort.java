/*
 * Port that supplies the set of enabled feature names to the settings code.
 */
package com.mineza.gamma.module.aim.core.settings.port.service_provider;

import java.util.Set;

public interface ModuleFeaturesPort {
    Set<String> enabled();
}
