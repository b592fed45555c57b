package com.mineza.gamma.module.aim.infra.initializer;

import com.mineza.gamma.module.aim.catalog.imports.LlmProvidersTemplateLoader;

import io.gravitee.node.api.cluster.ClusterManager;
import io.gravitee.node.api.initializer.Initializer;
import io.gravitee.node.api.license.LicenseManager;
import io.gravitee.node.logging.NodeLoggerFactory;

import org.slf4j.Logger;

/**
 * The boot half of the model auto-resync. On startup it drives the same {@link ModelResyncSweep} that the periodic
 * refresh scheduler ({@link ModelRefreshScheduler}) triggers, so imported models are reconciled with the provider
 * templates without a manual resync.
 *
 * <ul>
 *   <li>It runs only when enabled by configuration and when the module is licensed. In a cluster, execution is limited
 *       to the primary node so it does not run twice.</li>
 *   <li>If the provider templates did not load authoritatively (the configured remote was unreachable and the catalog
 *       fell back to the bundled copy), the sweep is skipped to avoid overwriting imported models with stale data.</li>
 * </ul>
 */
public class ModelAutoResyncInitializer implements Initializer {

    private static final Logger log = NodeLoggerFactory.getLogger(ModelAutoResyncInitializer.class);

    private final ModelResyncSweep sweep;

    private final ClusterManager clusterManager;

    private final LicenseManager licenseManager;

    private final boolean enabled;

    private final LlmProvidersTemplateLoader loader;

    public ModelAutoResyncInitializer(
            ModelResyncSweep sweep,
            ClusterManager clusterManager,
            LicenseManager licenseManager,
            boolean enabled,
            LlmProvidersTemplateLoader loader
    ) {
        this.sweep = sweep;
        this.clusterManager = clusterManager;
        this.licenseManager = licenseManager;
        this.enabled = enabled;
        this.loader = loader;
    }

    @Override
    public boolean initialize() {
        // Every skip path returns true, so a skipped sweep never fails node initialization.
        if (!enabled) {
            log.debug("Model auto-resync is disabled by configuration, skipping the sweep");
            return true;
        }
        if (!CatalogModuleLicense.isModuleLicensed(licenseManager)) {
            log.debug("Model auto-resync: the module is not licensed on this node, skipping the sweep");
            return true;
        }
        // A null cluster manager is treated as a standalone node, and the sweep runs.
        if (clusterManager != null && !clusterManager.self().primary()) {
            log.debug("Model auto-resync: not the primary node, skipping the sweep");
            return true;
        }
        // Checked only after the cheaper gates. A non-authoritative load skips the whole sweep
        // rather than resyncing against the bundled templates.
        if (!loader.lastLoadAuthoritative()) {
            log.warn(
                "Model auto-resync: provider templates fell back to the bundled copy (configured remote was unreachable "
                + "at boot), skipping the sweep to avoid overwriting imported models with stale data"
            );
            return true;
        }

        // sweep() catches runtime failures itself, so boot goes on even if every environment
        // fails. Such failures only show in the failed count and the logs.
        ModelResyncSweep.SweepOutcome outcome = sweep.sweep();
        var totals = outcome.totals();
        log.info(
            "Model auto-resync: updated {}, unchanged {}, notInRegistry {}, newAvailable {}, providersRemoved {}, failed {} " +
            "across {} environment(s)",
            totals.updated(),
            totals.unchanged(),
            totals.notInRegistry(),
            totals.newAvailable(),
            totals.providersRemoved(),
            totals.failed(),
            outcome.sweptEnvironments()
        );
        return true;
    }

    @Override
    public int getOrder() {
        return 500;
    }
}
