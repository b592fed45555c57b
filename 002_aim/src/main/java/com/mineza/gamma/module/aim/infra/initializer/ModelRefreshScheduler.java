package com.mineza.gamma.module.aim.infra.initializer;

import com.mineza.gamma.module.aim.catalog.imports.LlmProviderIntegrationCatalog;
import com.mineza.gamma.module.aim.catalog.imports.LlmProvidersTemplateLoader;
import com.mineza.gamma.module.aim.catalog.imports.ModelPriceList;
import com.mineza.gamma.module.aim.catalog.imports.ModelPriceListCatalog;
import com.mineza.gamma.module.aim.catalog.imports.ModelPriceListsLoader;
import com.mineza.gamma.module.aim.catalog.imports.SourceIntegrationTemplate;

import io.gravitee.node.api.cluster.ClusterManager;
import io.gravitee.node.api.license.LicenseManager;
import io.gravitee.node.logging.NodeLoggerFactory;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Keeps the model catalog fresh from a remote providers bundle: on a fixed interval it fetches the bundle, and only
 * when it changed does it refresh the in-memory templates and re-run the resync so imported models pick up the new
 * data. When the bundle is unchanged the sweep is skipped, so a frequent interval stays cheap. A failed fetch keeps
 * the current templates; the next tick retries. The model price lists are refreshed on each tick as well.
 *
 * <p>It is inert unless the module is licensed, an interval is configured and the remote provider-template loader is
 * enabled. In a cluster it runs the sweep on the primary node only.
 */
public class ModelRefreshScheduler {

    private static final Logger log = NodeLoggerFactory.getLogger(ModelRefreshScheduler.class);

    private final LlmProvidersTemplateLoader loader;

    private final LlmProviderIntegrationCatalog integrationCatalog;

    private final ModelPriceListsLoader priceListsLoader;

    private final ModelPriceListCatalog priceListCatalog;

    private final ModelResyncSweep sweep;

    private final ClusterManager clusterManager;

    private final LicenseManager licenseManager;

    private final Duration interval;

    private ScheduledExecutorService executor;

    public ModelRefreshScheduler(
            LlmProvidersTemplateLoader loader,
            LlmProviderIntegrationCatalog integrationCatalog,
            ModelPriceListsLoader priceListsLoader,
            ModelPriceListCatalog priceListCatalog,
            ModelResyncSweep sweep,
            ClusterManager clusterManager,
            LicenseManager licenseManager,
            Duration interval
    ) {
        this.loader = loader;
        this.integrationCatalog = integrationCatalog;
        this.priceListsLoader = priceListsLoader;
        this.priceListCatalog = priceListCatalog;
        this.sweep = sweep;
        this.clusterManager = clusterManager;
        this.licenseManager = licenseManager;
        this.interval = interval;
    }

    /**
     * Starts the scheduler thread, but only when there is a positive interval and the remote bundle is enabled;
     * otherwise it returns without spawning a thread.
     */
    @PostConstruct
    public void start() {
        // In each of these cases executor stays null, so stop() does nothing. The remote flag is
        // read only here, so enabling the remote later needs a restart.
        if (interval == null || interval.isZero() || interval.isNegative() || !loader.isRemoteEnabled()) {
            log.info(
                    "Model refresh scheduler is disabled (interval={}, remote-enabled={}); imported models refresh on boot only",
                    interval,
                    loader.isRemoteEnabled()
            );
            return;
        }
        // Virtual thread: the tick does blocking work.
        executor = Executors.newSingleThreadScheduledExecutor(Thread.ofVirtual().name("aim-model-refresh").factory());
        // The same value is the initial delay and the period. For example, 15 minutes becomes
        // 900000 ms, and the first tick comes 15 minutes after start, not at once.
        long millis = interval.toMillis();
        executor.scheduleWithFixedDelay(this::refreshTick, millis, millis, TimeUnit.MILLISECONDS);
        log.info("Model refresh scheduler started, polling the provider bundle every {}", interval);
    }

    @PreDestroy
    public void stop() {
        if (executor != null) {
            // Interrupts a tick in progress and drops the pending one.
            executor.shutdownNow();
        }
    }

    /** Package-visible so a test can drive one tick synchronously. */
    void refreshTick() {
        try {
            // Re-checked on every tick, so a licence change after boot takes effect without a
            // restart.
            if (!CatalogModuleLicense.isModuleLicensed(licenseManager)) {
                return;
            }
            // This runs inside the try. If fetching the price lists throws, the tick ends here and
            // the provider bundle is not fetched until the next tick.
            refreshPriceLists();
            // The price lists refresh on every node; the provider-bundle fetch and resync run on the primary node only.
            if (clusterManager != null && !clusterManager.self().primary()) {
                return;
            }
            // Only a changed bundle triggers the resync; a failed fetch keeps the current templates.
            Optional<List<SourceIntegrationTemplate>> refreshed = loader.tryRefresh();
            if (refreshed.isEmpty()) {
                return;
            }
            List<SourceIntegrationTemplate> fetched = refreshed.get();
            // An empty list is never taken as "all providers removed", so the catalog is never
            // emptied by a fetch.
            if (fetched.isEmpty()) {
                log.warn("Model refresh: remote returned an empty provider bundle, keeping the current templates");
                return;
            }
            // List equality is order-sensitive. The same templates in a different order count as a
            // change and trigger a sweep.
            if (fetched.equals(integrationCatalog.templates())) {
                // Unchanged: skip the sweep and stay cheap.
                return;
            }
            // The templates are swapped before the sweep so the resync reconciles against the new
            // data.
            integrationCatalog.refreshTemplates(fetched);
            ModelResyncSweep.SweepOutcome outcome = sweep.sweep();
            var totals = outcome.totals();
            log.info(
                    "Model refresh: provider bundle changed, resynced updated {}, unchanged {}, notInRegistry {}, newAvailable {}, providersRemoved {}, failed {} across {} environment(s)",
                    totals.updated(),
                    totals.unchanged(),
                    totals.notInRegistry(),
                    totals.newAvailable(),
                    totals.providersRemoved(),
                    totals.failed(),
                    outcome.sweptEnvironments()
            );
        } catch (RuntimeException e) {
            // Never let a failed tick kill the scheduler; the current templates stay and the next tick retries.
            log.warn("Model refresh tick failed; keeping the current templates and retrying on the next interval", e);
        }
    }

    /**
     * Refreshes the model price lists. A non-empty, changed fetch swaps the in-memory lists; it triggers no resync.
     */
    private void refreshPriceLists() {
        // A failed fetch and an empty fetch both become an empty list. Either way the current
        // lists are kept.
        List<ModelPriceList> fetched = priceListsLoader.tryRefresh().orElse(List.of());
        if (fetched.isEmpty() || fetched.equals(priceListCatalog.priceLists())) {
            return;
        }
        priceListCatalog.refresh(fetched);
        log.info("Model refresh: model price lists changed, {} list(s) in use", fetched.size());
    }

}
