package com.mineza.gamma.module.aim.infra.initializer;

import io.gravitee.node.api.cluster.ClusterManager;
import io.gravitee.node.api.initializer.Initializer;
import io.gravitee.node.api.license.LicenseManager;
import io.gravitee.node.logging.NodeLoggerFactory;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Publishes AIM auth profiles to the gateway once at boot; {@link AuthProfileGatewaySyncScheduler}
 * re-runs {@link #syncOnce()} periodically.
 *
 * <p>The sync is skipped when it is switched off, when the module is not licensed, or on a
 * non-primary node. With no cluster manager at all the single node is its own primary and runs.
 */
public class AuthProfileGatewaySyncInitializer implements Initializer {

    private static final Logger log = NodeLoggerFactory.getLogger(AuthProfileGatewaySyncInitializer.class);

    private final AuthProfileGatewaySweep sweep;
    /**
     * Null means a single node, and the primary check is skipped.
     */
    private final @Nullable ClusterManager clusterManager;
    /**
     * Null means no license gate applies; see CatalogModuleLicense.
     */
    private final @Nullable LicenseManager licenseManager;
    private final boolean enabled;

    public AuthProfileGatewaySyncInitializer(
        AuthProfileGatewaySweep sweep,
        @Nullable ClusterManager clusterManager,
        @Nullable LicenseManager licenseManager,
        boolean enabled
    ) {
        this.sweep = sweep;
        this.clusterManager = clusterManager;
        this.licenseManager = licenseManager;
        this.enabled = enabled;
    }

    @Override
    public boolean initialize() {
        // Sync once at boot; the periodic re-sync is driven by AuthProfileGatewaySyncScheduler.
        syncOnce();
        // Always true, even when the sync is skipped or environments fail, so this step never
        // aborts boot.
        return true;
    }

    /**
     * One best-effort pass that walks every environment and publishes its auth profiles to the
     * gateway. Per-environment failures are logged at warn, not thrown. Public so the periodic
     * {@link AuthProfileGatewaySyncScheduler} re-syncs the same path.
     */
    public void syncOnce() {
        if (!enabled) {
            log.debug("Credential gateway sync is switched off, skipping");
            return;
        }
        // The license is checked on every pass, not only at boot. A license that expires or loses
        // the feature therefore stops later scheduled passes.
        if (!CatalogModuleLicense.isModuleLicensed(licenseManager)) {
            log.debug("Credential gateway sync: the module is not licensed on this node, skipping");
            return;
        }
        // The primary role is read on every pass, so after a failover the new primary starts
        // syncing on its next tick.
        if (clusterManager != null && !clusterManager.self().primary()) {
            log.debug("Credential gateway sync: not the primary node, skipping");
            return;
        }
        AuthProfileGatewaySweep.SweepOutcome outcome = sweep.sweep();
        log.info(
            "Credential gateway sync: published {}, already up to date {}, removed {}, across {} environment(s), {} failed",
            outcome.published(),
            outcome.upToDate(),
            outcome.unpublished(),
            outcome.sweptEnvironments(),
            outcome.failedEnvironments()
        );
    }

    @Override
    public int getOrder() {
        return 510;
    }
}
