// Stand-in for the host's type: gives the platform licence.
package io.gravitee.node.api.license;

public interface LicenseManager {
    License getPlatformLicense();
}
