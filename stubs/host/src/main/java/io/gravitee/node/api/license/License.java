// Stand-in for the host's type: a platform licence.
package io.gravitee.node.api.license;

public interface License {
    boolean isFeatureEnabled(String feature);

    boolean isExpired();
}
