package com.mineza.gamma.module.aim.infra.service_provider.settings;

import com.mineza.gamma.module.aim.core.settings.port.service_provider.ModuleFeaturesPort;

import io.gravitee.node.api.license.License;
import io.gravitee.node.api.license.LicenseManager;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The module's features ({@code modules.aim.features}) that the platform licence enables; none
 * without a licence or with an expired one.
 */
@Component
public class LicensedModuleFeatures implements ModuleFeaturesPort {

    private final ObjectProvider<LicenseManager> licenseManager;
    private final Set<String> moduleFeatures;

    public LicensedModuleFeatures(ObjectProvider<LicenseManager> licenseManager, @Value("${modules.aim.features:llm-providers}") String moduleFeatures) {
        this.licenseManager = licenseManager;
        this.moduleFeatures = Arrays.stream(moduleFeatures.split(",")).map(String::trim).filter(f -> !f.isEmpty()).collect(Collectors.toSet());
    }

    @Override
    public Set<String> enabled() {
        LicenseManager manager = licenseManager.getIfAvailable();
        License license = manager == null ? null : manager.getPlatformLicense();
        if (license == null || license.isExpired()) {
            return Set.of();
        }
        return moduleFeatures.stream().filter(license::isFeatureEnabled).collect(Collectors.toSet());
    }
}
