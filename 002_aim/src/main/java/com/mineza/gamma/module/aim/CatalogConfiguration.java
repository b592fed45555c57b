/*
 * Wires the catalog's Spring beans, all built on one catalog MongoTemplate made from the
 * management template's database factory. Repositories, lookup adapters and id upgraders share
 * that template. The providers template loader is configured from the environment, and its load()
 * result seeds the integration catalog. One resync sweep bean is shared by the boot-time
 * initializer and the refresh scheduler, which also both get the loader and any cluster and
 * license managers. The scheduler's cadence comes from resolveRefreshDelay, which reduces bad
 * delay input to Duration.ZERO and bad unit input to minutes.
 */
package com.mineza.gamma.module.aim;

import com.mineza.gamma.module.aim.catalog.imports.AzureFoundryClient;
import com.mineza.gamma.module.aim.catalog.imports.LlmProviderIntegrationCatalog;
import com.mineza.gamma.module.aim.catalog.imports.LlmProvidersTemplateLoader;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.core.shared.port.CatalogParentLookup;
import com.mineza.gamma.module.aim.core.shared.port.CatalogSourceLookup;
import com.mineza.gamma.module.aim.core.source.use_case.ResyncModelsUseCase;
import com.mineza.gamma.module.aim.infra.adapter.shared.CatalogParentLookupAdapter;
import com.mineza.gamma.module.aim.infra.adapter.shared.CatalogSourceLookupAdapter;
import com.mineza.gamma.module.aim.infra.initializer.ModelAutoResyncInitializer;
import com.mineza.gamma.module.aim.infra.initializer.ModelRefreshScheduler;
import com.mineza.gamma.module.aim.infra.initializer.ModelResyncSweep;
import com.mineza.gamma.module.aim.infra.repository.catalog.CatalogMongoTemplateFactory;
import com.mineza.gamma.module.aim.infra.repository.catalog.MongoCatalogItemRepository;
import com.mineza.gamma.module.aim.infra.repository.catalog.MongoCatalogSourceRepository;
import com.mineza.gamma.module.aim.infra.upgrade.CatalogChildEntityIdUpgrader;
import com.mineza.gamma.module.aim.infra.upgrade.CatalogEntityIdToSlugUpgrader;

import io.gravitee.node.api.cluster.ClusterManager;
import io.gravitee.node.api.license.LicenseManager;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Spring wiring for the {@code catalog/} package — the LLM integration
 * catalog items.
 *
 * <p>Provides:
 * <ul>
 *   <li>A {@link MongoTemplate} for the catalog, built on the database factory
 *       of the management template.</li>
 *   <li>The {@link CatalogItemRepository} bean (Mongo impl).</li>
 *   <li>The {@link LlmProviderIntegrationCatalog} bean — built from the loaded
 *       {@code llm-providers} templates.</li>
 * </ul>
 */
@Configuration
public class CatalogConfiguration {

    /**
     * Default remote endpoint for the LLM providers templates.
     * Override via {@code modules.aim.catalog.llm-providers.remote.url}.
     */
    private static final String DEFAULT_REMOTE_URL =
            "https://artifacts.example/aim/data/v1/llm-providers.json";

    @Bean
    public MongoTemplate catalogMongoTemplate(@Qualifier("managementMongoTemplate") MongoOperations sharedTemplate) {
        // The cast assumes the bean qualified managementMongoTemplate is a MongoTemplate; any
        // other MongoOperations type fails here with ClassCastException when the bean is created.
        return CatalogMongoTemplateFactory.create(((MongoTemplate) sharedTemplate).getMongoDatabaseFactory());
    }

    /**
     * The qualifier picks the catalog template by name, so the item and source repositories and
     * both upgraders use the same catalog template bean.
     */
    @Bean
    public CatalogItemRepository catalogItemRepository(@Qualifier("catalogMongoTemplate") MongoTemplate catalogMongoTemplate) {
        return new MongoCatalogItemRepository(catalogMongoTemplate);
    }

    /** Source CRUD backed by Mongo. */
    @Bean
    public CatalogSourceRepository catalogSourceRepository(@Qualifier("catalogMongoTemplate") MongoTemplate catalogMongoTemplate) {
        return new MongoCatalogSourceRepository(catalogMongoTemplate);
    }

    /** Core port → Mongo source repository. */
    @Bean
    public CatalogSourceLookup catalogSourceLookup(CatalogSourceRepository catalogSourceRepository) {
        return new CatalogSourceLookupAdapter(catalogSourceRepository);
    }

    /** Parent-existence port → the catalog item repo. */
    @Bean
    public CatalogParentLookup catalogParentLookup(CatalogItemRepository catalogItemRepository) {
        return new CatalogParentLookupAdapter(catalogItemRepository);
    }

    /** Upgrader: {@code entityId} → {@code slug}. */
    @Bean
    public CatalogEntityIdToSlugUpgrader catalogEntityIdToSlugUpgrader(@Qualifier("catalogMongoTemplate") MongoTemplate catalogMongoTemplate) {
        return new CatalogEntityIdToSlugUpgrader(catalogMongoTemplate);
    }

    /** Upgrader for child entity ids. */
    @Bean
    public CatalogChildEntityIdUpgrader catalogChildEntityIdUpgrader(@Qualifier("catalogMongoTemplate") MongoTemplate catalogMongoTemplate) {
        return new CatalogChildEntityIdUpgrader(catalogMongoTemplate);
    }

    /** Shared Azure Foundry client. */
    @Bean
    public AzureFoundryClient azureFoundryClient() {
        return new AzureFoundryClient();
    }

    /**
     * Resolves the remote-override flag + URL from configuration. The remote
     * override is disabled by default.
     */
    @Bean
    public LlmProvidersTemplateLoader llmProvidersTemplateLoader(Environment environment) {
        // Environment converts the raw property to Boolean; when the key is absent the override is
        // off.
        boolean remoteEnabled = environment.getProperty(
                "modules.aim.catalog.llm-providers.remote.enabled", Boolean.class, false);
        // When the key is absent, the built-in default endpoint constant is used.
        String remoteUrl = environment.getProperty(
                "modules.aim.catalog.llm-providers.remote.url", String.class, DEFAULT_REMOTE_URL);
        return new LlmProvidersTemplateLoader(remoteEnabled, remoteUrl);
    }

    @Bean
    public LlmProviderIntegrationCatalog llmProviderIntegrationCatalog(
            CatalogItemRepository catalogItemRepository,
            CatalogSourceRepository catalogSourceRepository,
            LlmProvidersTemplateLoader llmProvidersTemplateLoader) {
        // load() runs once, here, while this bean is being created, and its result goes straight
        // into the catalog constructor; an exception thrown by load() fails creation of this bean.
        return new LlmProviderIntegrationCatalog(
                catalogItemRepository, catalogSourceRepository, llmProvidersTemplateLoader.load());
    }

    /** Shared model-resync sweep — used by the boot hook and the refresh scheduler. */
    @Bean
    public ModelResyncSweep modelResyncSweep(
            @Qualifier("catalogMongoTemplate") MongoTemplate catalogMongoTemplate,
            ResyncModelsUseCase resyncModelsUseCase) {
        // Singleton bean, so the boot hook and the scheduler below receive the same sweep
        // instance.
        return new ModelResyncSweep(catalogMongoTemplate, resyncModelsUseCase);
    }

    /**
     * Boot-time model auto-resync hook. Enabled by default;
     * {@code modules.aim.catalog.auto-resync.enabled=false} opts out.
     */
    @Bean
    public ModelAutoResyncInitializer modelAutoResyncInitializer(
            ModelResyncSweep modelResyncSweep,
            ObjectProvider<ClusterManager> clusterManager,
            ObjectProvider<LicenseManager> licenseManager,
            LlmProvidersTemplateLoader llmProvidersTemplateLoader,
            Environment environment
    ) {
        // Unlike the remote flag, this one defaults to true; only an explicit false turns the boot
        // hook off.
        boolean enabled = environment.getProperty(
                "modules.aim.catalog.auto-resync.enabled", Boolean.class, true);
        // getIfAvailable yields null when no ClusterManager or LicenseManager bean exists, so the
        // initializer can receive null for either.
        return new ModelAutoResyncInitializer(
                modelResyncSweep, clusterManager.getIfAvailable(), licenseManager.getIfAvailable(),
                enabled, llmProvidersTemplateLoader);
    }

    /** Scheduled catalog-registry refresh + periodic model resync. */
    @Bean
    public ModelRefreshScheduler modelRefreshScheduler(
            LlmProvidersTemplateLoader llmProvidersTemplateLoader,
            LlmProviderIntegrationCatalog llmProviderIntegrationCatalog,
            ModelResyncSweep modelResyncSweep,
            ObjectProvider<ClusterManager> clusterManager,
            ObjectProvider<LicenseManager> licenseManager,
            Environment environment
    ) {
        // The cadence is computed once, at bean creation; a missing or bad delay arrives here as
        // Duration.ZERO.
        return new ModelRefreshScheduler(
                llmProvidersTemplateLoader, llmProviderIntegrationCatalog, modelResyncSweep,
                clusterManager.getIfAvailable(), licenseManager.getIfAvailable(),
                resolveRefreshDelay(environment));
    }

    /**
     * Resolves the scheduled-refresh cadence from the {@code .delay} / {@code .unit}
     * (TimeUnit-style) keys. A missing, invalid or non-positive delay yields
     * {@link Duration#ZERO}; an unknown unit falls back to minutes.
     */
    static Duration resolveRefreshDelay(Environment environment) {
        // The key is read as a raw string with a null default so parseDelay can map absent, blank
        // or malformed values to 0.
        long delay = parseDelay(environment.getProperty(
                "modules.aim.catalog.auto-resync.delay", String.class, null));
        // Any delay up to 0 (absent, blank, unparseable, "0" or "-5") returns ZERO before the unit
        // key is read at all.
        if (delay <= 0) {
            return Duration.ZERO;
        }
        // Example: delay "30" with unit "seconds" becomes SECONDS, then ChronoUnit.SECONDS, giving
        // a 30 second Duration; with no unit key it is 30 minutes. A delay too large for its unit
        // makes Duration.of throw ArithmeticException, which is outside both parsers' catches.
        return Duration.of(delay, parseUnit(environment.getProperty(
                "modules.aim.catalog.auto-resync.unit", String.class, "MINUTES")));
    }

    /**
     * Surrounding spaces are trimmed, so " 15 " gives 15; "15m" or a number beyond the long range
     * throws NumberFormatException and becomes 0.
     */
    private static long parseDelay(String raw) {
        if (raw == null || raw.isBlank()) {
            return 0L;
        }
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Accepts any TimeUnit name in any letter case, such as "hours" or "Days". An unknown name
     * such as "weeks", or an empty value, makes valueOf throw IllegalArgumentException, and the
     * catch turns that into MINUTES.
     */
    private static ChronoUnit parseUnit(String raw) {
        try {
            return TimeUnit.valueOf(raw.trim().toUpperCase(Locale.ROOT)).toChronoUnit();
        } catch (RuntimeException e) {
            return ChronoUnit.MINUTES;
        }
    }
}
