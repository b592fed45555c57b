package com.mineza.gamma.module.aim.infra.initializer;

import io.gravitee.node.api.license.License;
import io.gravitee.node.api.license.LicenseManager;

/**
 * Gate for the module's feature-gated startup work.
 *
 * <p>A node is licensed when it has no {@link LicenseManager}, or when its platform license is
 * unexpired and enables the {@value #AIM_MODULE_FEATURE} feature.
 */
public final class CatalogModuleLicense {

    /** License feature that grants the AIM module. */
    public static final String AIM_MODULE_FEATURE = "gamma-aim-module";

    private CatalogModuleLicense() {}

    /**
     * A license must exist, be unexpired and enable the feature. A manager that returns no license
     * counts as unlicensed.
     */
    static boolean isModuleLicensed(LicenseManager licenseManager) {
        if (licenseManager == null) {
            // No license manager registered -> no entitlement gate to apply.
            return true;
        }
        License license = licenseManager.getPlatformLicense();
        return license != null && !license.isExpired() && license.isFeatureEnabled(AIM_MODULE_FEATURE);
    }
}
