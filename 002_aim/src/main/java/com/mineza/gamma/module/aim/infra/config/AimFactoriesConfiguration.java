/*
 * Builds the module's Spring beans by hand. It passes each constructor the collaborators Spring
 * injects and turns environment properties into constructor flags and intervals. Some beans share
 * settings worked out by static helpers. One private-endpoint flag is read for the agent card
 * fetch, the OAuth token client and MCP discovery. One credential-gateway flag decides the gateway
 * port, its sync initializer, its scheduler and the promotion sweep scheduler. The interval
 * helpers turn a delay and a unit property into a Duration, where zero means switched off. The
 * catalog beans form a chain: each loader is built from properties and loaded into its catalog
 * when that bean is created, and the fallback and provider-service ports read the catalogs through
 * method references.
 */
package com.mineza.gamma.module.aim.infra.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.catalog.imports.AzureFoundryClient;
import com.mineza.gamma.module.aim.catalog.imports.LlmProviderIntegrationCatalog;
import com.mineza.gamma.module.aim.catalog.imports.LlmProvidersTemplateLoader;
import com.mineza.gamma.module.aim.catalog.imports.McpDiscoveryClient;
import com.mineza.gamma.module.aim.catalog.imports.ModelPriceListCatalog;
import com.mineza.gamma.module.aim.catalog.imports.ModelPriceListsLoader;
import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyImportDomainService;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyWriteDomainService;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.A2aProxyImportReaderPort;
import com.mineza.gamma.module.aim.core.agent.domain_service.AgentCardFetchDomainService;
import com.mineza.gamma.module.aim.core.agent.port.service_provider.AgentCardClient;
import com.mineza.gamma.module.aim.core.authprofile.port.service_provider.AuthProfileGatewayPort;
import com.mineza.gamma.module.aim.core.authprofile.port.service_provider.GatewayCredentialCopies;
import com.mineza.gamma.module.aim.core.deployable.model.DefinitionUrlImportPolicy;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployablePathVerifierPort;
import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmAgentClient;
import com.mineza.gamma.module.aim.core.identity.port.service_provider.AmDirectoryClient;
import com.mineza.gamma.module.aim.core.identity.use_case.connection.GetAmConnectionUseCase;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyImportDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyWriteDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.ManagedLlmProviderAccessDomainService;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyImportReaderPort;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyImportDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyWriteDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpStudioComposeDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpStudioWriteDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyPlanWriteDomainService;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpStudioWriterPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyPlanQueryPort;
import com.mineza.gamma.module.aim.core.workflow.port.service_provider.WorkflowArazzoRunnerPort;
import com.mineza.gamma.module.aim.infra.service_provider.mcp.PlanQueryServiceMcpPlanQuery;
import com.mineza.gamma.module.aim.infra.service_provider.workflow.ArazzoWasiWorkflowRunner;
import io.gravitee.apim.core.flow.crud_service.FlowCrudService;
import io.gravitee.apim.core.plan.query_service.PlanQueryService;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.AmMcpAuthProvisioningPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.AmMcpScopePort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimGatewayUrlPort;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.McpProxyImportReaderPort;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ModelCatalogFallbackPort;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ProviderServiceCatalogPort;
import com.mineza.gamma.module.aim.core.settings.port.service_provider.ModuleFeaturesPort;
import com.mineza.gamma.module.aim.core.shared.net.HostResolver;
import com.mineza.gamma.module.aim.core.shared.port.CredentialEncryptor;
import com.mineza.gamma.module.aim.infra.adapter.authprofile.ApimAuthProfileGatewayAdapter;
import com.mineza.gamma.module.aim.infra.adapter.authprofile.ApimGatewayCredentialCopies;
import com.mineza.gamma.module.aim.infra.adapter.authprofile.DisabledAuthProfileGatewayPort;
import com.mineza.gamma.module.aim.infra.crypto.DataEncryptorCredentialEncryptor;
import com.mineza.gamma.module.aim.infra.initializer.AuthProfileGatewaySweep;
import com.mineza.gamma.module.aim.infra.initializer.AuthProfileGatewaySyncInitializer;
import com.mineza.gamma.module.aim.infra.initializer.AuthProfileGatewaySyncScheduler;
import com.mineza.gamma.module.aim.infra.initializer.ModelAutoResyncInitializer;
import com.mineza.gamma.module.aim.infra.initializer.ModelRefreshScheduler;
import com.mineza.gamma.module.aim.infra.initializer.ModelResyncSweep;
import com.mineza.gamma.module.aim.infra.initializer.PromotedLlmProxySweep;
import com.mineza.gamma.module.aim.infra.initializer.PromotedLlmProxySweepScheduler;
import com.mineza.gamma.module.aim.infra.service_provider.AmMcpAuthProvisioningService;
import com.mineza.gamma.module.aim.infra.service_provider.AmSdkAgentClient;
import com.mineza.gamma.module.aim.infra.service_provider.AmSdkClientFactory;
import com.mineza.gamma.module.aim.infra.service_provider.AmSdkDirectoryClient;
import com.mineza.gamma.module.aim.infra.service_provider.AmSdkMcpServerClient;
import com.mineza.gamma.module.aim.infra.service_provider.oauth.OAuthClientCredentialsTokenClient;
import com.mineza.gamma.module.aim.infra.service_provider.provider.CatalogModelFallback;
import com.mineza.gamma.module.aim.infra.service_provider.provider.CatalogProviderServices;

import io.gravitee.apim.plugin.gamma.api.identity.AmConnectionRepository;
import io.gravitee.apim.plugin.gamma.api.identity.ApimAmConnectionRepository;
import io.gravitee.common.util.DataEncryptor;
import io.gravitee.node.api.cluster.ClusterManager;
import io.gravitee.node.api.license.LicenseManager;
import io.gravitee.repository.management.api.EventLatestRepository;
import io.gravitee.repository.management.api.EventRepository;
import io.gravitee.rest.api.service.AmConnectionService;
import io.gravitee.rest.api.service.spring.ImportConfiguration;
import io.vertx.core.Vertx;

import jakarta.validation.Validation;

import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class AimFactoriesConfiguration {

    /**
     * Remote source for provider templates when modules.aim.catalog.llm-providers.remote.url is
     * unset. priceListsRemoteUrl also resolves model-price-lists.json against this url when no
     * explicit price-list url is given.
     */
    private static final String DEFAULT_REMOTE_URL =
        "https://downloads.vendor.example/ee/gamma/aim/data/v1/llm-providers.json";

    // Default credential sync interval: every 15 minutes.
    static final String DEFAULT_CREDENTIAL_SYNC_DELAY = "15";
    /**
     * Kept as strings because they are passed as property defaults and go through parseDelay and
     * parseUnit like any configured value, so the unit must name a TimeUnit constant.
     */
    static final String DEFAULT_CREDENTIAL_SYNC_UNIT = "MINUTES";

    // Default promotion sweep interval: every minute.
    static final String DEFAULT_PROMOTION_SWEEP_DELAY = "1";
    /**
     * Package-private, like the static resolvers below, so the same package can reach the defaults
     * and the interval logic without starting a Spring context.
     */
    static final String DEFAULT_PROMOTION_SWEEP_UNIT = "MINUTES";

    /**
     * The module's own mapper with default settings, injected elsewhere in this class through the
     * qualifier aimObjectMapper, so changes to the host's configured mapper do not reach it.
     */
    @Bean
    public ObjectMapper aimObjectMapper() {
        return new ObjectMapper();
    }

    /**
     * Adapts the host connection service to the module's connection repository port. Each consumer
     * in this class selects it with the qualifier aimAmConnectionRepository.
     */
    @Bean
    public AmConnectionRepository aimAmConnectionRepository(AmConnectionService amConnectionService) {
        return new ApimAmConnectionRepository(amConnectionService);
    }

    /**
     * One factory shared by the agent, directory and MCP server clients built in this class, so
     * all of them reach connections through the same Vert.x instance and repository.
     */
    @Bean
    public AmSdkClientFactory amSdkClientFactory(
        Vertx vertx,
        @Qualifier("aimAmConnectionRepository") AmConnectionRepository amConnectionRepository
    ) {
        return new AmSdkClientFactory(vertx, amConnectionRepository);
    }

    /**
     * The agent client parses with the module mapper, not the host's mapper.
     */
    @Bean
    public AmAgentClient amAgentClient(
        AmSdkClientFactory amSdkClientFactory,
        @Qualifier("aimObjectMapper") ObjectMapper aimObjectMapper
    ) {
        return new AmSdkAgentClient(amSdkClientFactory, aimObjectMapper);
    }

    // Named with the module's prefix: the authorization module's directory client holds "amDirectoryClient".
    @Bean
    public AmDirectoryClient aimAmDirectoryClient(
        AmSdkClientFactory amSdkClientFactory,
        @Qualifier("aimObjectMapper") ObjectMapper aimObjectMapper
    ) {
        // Built from the same factory and mapper as the agent client, so both see the same
        // connection data.
        return new AmSdkDirectoryClient(amSdkClientFactory, aimObjectMapper);
    }

    /**
     * Read-side use case over the same qualified connection repository that the SDK factory uses.
     */
    @Bean
    public GetAmConnectionUseCase getAmConnectionUseCase(
        @Qualifier("aimAmConnectionRepository") AmConnectionRepository amConnectionRepository
    ) {
        return new GetAmConnectionUseCase(amConnectionRepository);
    }

    // SSRF switch shared by the agent card fetch, the OAuth token client and MCP discovery:
    // private/loopback endpoints are refused unless an operator opts in.
    private static boolean allowPrivateEndpoints(Environment environment) {
        // A missing property reads as false. The key sits under the mcp-discovery prefix, but all
        // three callers read it, so renaming or changing it affects each of them.
        return environment.getProperty("modules.aim.catalog.mcp-discovery.allow-private-endpoints", Boolean.class, false);
    }

    @Bean
    public OAuthClientCredentialsTokenClient agentOAuthTokenClient(Environment environment) {
        // The flag is read once while the bean is created, so a later property change does not
        // reach an already built client.
        return new OAuthClientCredentialsTokenClient(allowPrivateEndpoints(environment));
    }

    @Bean
    public HostResolver hostResolver() {
        // The system resolver is exposed as a bean so the card fetch and MCP discovery get the
        // same instance, each paired with the private-endpoint flag.
        return HostResolver.SYSTEM;
    }

    @Bean
    public AgentCardFetchDomainService agentCardFetchDomainService(AgentCardClient agentCardClient, Environment environment,
            HostResolver hostResolver) {
        // The card client comes in by type from another bean. This wiring only adds the
        // private-endpoint flag and the resolver.
        return new AgentCardFetchDomainService(agentCardClient, allowPrivateEndpoints(environment), hostResolver);
    }

    @Bean
    public Clock clock() {
        // UTC system clock given to the A2A and MCP import services, so their timestamps come from
        // one injectable source.
        return Clock.systemUTC();
    }

    @Bean
    public AmMcpAuthProvisioningPort amMcpAuthProvisioningPort(
        @Qualifier("aimAmConnectionRepository") AmConnectionRepository amConnectionRepository,
        AmDirectoryClient amDirectoryClient, AmSdkClientFactory amSdkClientFactory,
        AmMcpScopePort amMcpScopePort, ApimGatewayUrlPort apimGatewayUrlPort
    ) {
        // The MCP server client is created inline from the shared SDK factory rather than
        // registered as a bean, so this provisioning service holds its own instance.
        return new AmMcpAuthProvisioningService(
            amConnectionRepository, amDirectoryClient, new AmSdkMcpServerClient(amSdkClientFactory),
            amMcpScopePort, apimGatewayUrlPort
        );
    }

    @Bean
    public McpDiscoveryClient mcpDiscoveryClient(Environment environment, HostResolver hostResolver) {
        // Discovery is guarded by the same private-endpoint flag and host resolver as the agent
        // card fetch.
        return new McpDiscoveryClient(allowPrivateEndpoints(environment), hostResolver);
    }

    // Wraps the shared "apiPropertiesEncryptor" bean.
    @Bean
    public CredentialEncryptor aimCredentialEncryptor(
        @Qualifier("apiPropertiesEncryptor") DataEncryptor dataEncryptor
    ) {
        // The adapter is given only the qualified DataEncryptor, so how credentials are encrypted
        // depends on how that host bean is configured.
        return new DataEncryptorCredentialEncryptor(dataEncryptor);
    }

    // Falls back to a no-op port when the credential gateway is disabled; the event
    // repositories are only resolved when it is enabled.
    @Bean
    public AuthProfileGatewayPort authProfileGatewayPort(
        ObjectProvider<EventRepository> eventRepository,
        ObjectProvider<EventLatestRepository> eventLatestRepository,
        @Qualifier("aimObjectMapper") ObjectMapper aimObjectMapper,
        Environment environment,
        ModuleFeaturesPort moduleFeatures
    ) {
        // The same check is repeated in the sync initializer, the sync scheduler and the promotion
        // sweep scheduler, so all four beans agree on whether the gateway is on.
        if (!credentialGatewayEnabled(environment, moduleFeatures)) {
            return new DisabledAuthProfileGatewayPort();
        }
        // getObject() resolves the repositories only on this path and fails bean creation if
        // either is absent. The disabled path never touches them.
        return new ApimAuthProfileGatewayAdapter(
            eventRepository.getObject(), eventLatestRepository.getObject(), aimObjectMapper
        );
    }

    @Bean
    public GatewayCredentialCopies gatewayCredentialCopies(
        ObjectProvider<EventLatestRepository> eventLatestRepository
    ) {
        // Resolved with getObject() whatever the gateway flag says, so this bean needs the
        // latest-event repository even when the gateway port is the disabled one.
        return new ApimGatewayCredentialCopies(eventLatestRepository.getObject());
    }

    // On by default where the llm-providers feature is enabled; the property overrides either way.
    static boolean credentialGatewayEnabled(
        Environment environment,
        ModuleFeaturesPort moduleFeatures
    ) {
        // Example: if the features contain llm-providers and the property is unset, the result is
        // true. Setting modules.aim.credentials.gateway.enabled=false turns it off. With the
        // feature absent, setting the property to true still turns it on.
        var providersShipped = moduleFeatures.enabled().contains("llm-providers");
        return environment.getProperty("modules.aim.credentials.gateway.enabled", Boolean.class, providersShipped);
    }

    /**
     * getIfAvailable yields null when no cluster or license manager bean exists, so the
     * initializer may receive null for either.
     */
    @Bean
    public AuthProfileGatewaySyncInitializer authProfileGatewaySyncInitializer(
        AuthProfileGatewaySweep authProfileGatewaySweep,
        ObjectProvider<ClusterManager> clusterManager,
        ObjectProvider<LicenseManager> licenseManager,
        Environment environment,
        ModuleFeaturesPort moduleFeatures
    ) {
        return new AuthProfileGatewaySyncInitializer(
            authProfileGatewaySweep, clusterManager.getIfAvailable(), licenseManager.getIfAvailable(),
            credentialGatewayEnabled(environment, moduleFeatures)
        );
    }

    @Bean
    public AuthProfileGatewaySyncScheduler authProfileGatewaySyncScheduler(
        AuthProfileGatewaySyncInitializer authProfileGatewaySyncInitializer,
        Environment environment,
        ModuleFeaturesPort moduleFeatures
    ) {
        // Both the interval and the enabled flag are fixed here. A Duration.ZERO interval from a
        // bad delay is passed alongside the flag, not folded into it.
        return new AuthProfileGatewaySyncScheduler(
            authProfileGatewaySyncInitializer, resolveCredentialSyncInterval(environment),
            credentialGatewayEnabled(environment, moduleFeatures)
        );
    }

    @Bean
    public PromotedLlmProxySweepScheduler promotedLlmProxySweepScheduler(
        PromotedLlmProxySweep promotedLlmProxySweep,
        ObjectProvider<ClusterManager> clusterManager,
        ObjectProvider<LicenseManager> licenseManager,
        Environment environment,
        ModuleFeaturesPort moduleFeatures
    ) {
        // This scheduler receives the credential-gateway flag rather than a flag of its own, plus
        // its own sweep interval and the optional cluster and license managers.
        return new PromotedLlmProxySweepScheduler(
            promotedLlmProxySweep, clusterManager.getIfAvailable(), licenseManager.getIfAvailable(),
            resolvePromotionSweepInterval(environment), credentialGatewayEnabled(environment, moduleFeatures)
        );
    }

    // An unparseable or non-positive delay disables the sweep (Duration.ZERO).
    static Duration resolvePromotionSweepInterval(Environment environment) {
        // Example: with the delay unset, the default "1" and the unit MINUTES give one minute. A
        // delay of "5" with unit "seconds" gives 5 seconds because parseUnit upper-cases the unit.
        // A delay of "-3" or "x" gives ZERO, and the unit is never read.
        var delay = parseDelay(environment.getProperty(
            "modules.aim.promotion.sweep.delay", String.class, DEFAULT_PROMOTION_SWEEP_DELAY
        ));
        if (delay <= 0) {
            return Duration.ZERO;
        }
        // TimeUnit only maps to ChronoUnit values from NANOS to DAYS, all of which have exact
        // durations, so Duration.of is never given an estimated unit.
        return Duration.of(delay, parseUnit(environment.getProperty(
            "modules.aim.promotion.sweep.unit", String.class, DEFAULT_PROMOTION_SWEEP_UNIT
        )));
    }

    // An unparseable or non-positive delay disables the sync (Duration.ZERO).
    static Duration resolveCredentialSyncInterval(Environment environment) {
        // Same shape as the promotion interval but with the credential keys. The default is 15
        // MINUTES, and a delay of "0" turns the sync off.
        var delay = parseDelay(environment.getProperty(
            "modules.aim.credentials.gateway.sync.delay", String.class, DEFAULT_CREDENTIAL_SYNC_DELAY
        ));
        if (delay <= 0) {
            return Duration.ZERO;
        }
        return Duration.of(delay, parseUnit(environment.getProperty(
            "modules.aim.credentials.gateway.sync.unit", String.class, DEFAULT_CREDENTIAL_SYNC_UNIT
        )));
    }

    @Bean
    public LlmProxyImportDomainService llmProxyImportDomainService(
        LlmProxyImportReaderPort llmProxyImportReaderPort,
        LlmProxyWriteDomainService llmProxyWriteDomainService,
        LlmProxyRepository llmProxyRepository,
        ManagedLlmProviderAccessDomainService managedLlmProviderAccessDomainService
    ) {
        // Each import service builds its own validator factory here. buildDefaultValidatorFactory
        // needs a Bean Validation provider on the classpath, or bean creation fails.
        return new LlmProxyImportDomainService(
            llmProxyImportReaderPort,
            llmProxyWriteDomainService,
            llmProxyRepository,
            Validation.buildDefaultValidatorFactory().getValidator(),
            managedLlmProviderAccessDomainService
        );
    }

    @Bean
    public A2aProxyImportDomainService a2aProxyImportDomainService(
        A2aProxyImportReaderPort a2aProxyImportReaderPort,
        A2aProxyWriteDomainService a2aProxyWriteDomainService,
        Clock clock
    ) {
        // Takes the shared UTC clock as well as the reader, the writer and a validator.
        return new A2aProxyImportDomainService(
            a2aProxyImportReaderPort,
            a2aProxyWriteDomainService,
            Validation.buildDefaultValidatorFactory().getValidator(),
            clock
        );
    }

    @Bean
    public McpProxyImportDomainService mcpProxyImportDomainService(
        McpProxyImportReaderPort mcpProxyImportReaderPort,
        McpProxyWriteDomainService mcpProxyWriteDomainService,
        McpStudioWriteDomainService mcpStudioWriteDomainService,
        McpStudioComposeDomainService mcpStudioComposeDomainService,
        GammaMcpProxyRepository gammaMcpProxyRepository,
        DeployablePathVerifierPort deployablePathVerifierPort,
        Clock clock
    ) {
        // MCP import brings together the proxy writer, the studio writer and composer, the proxy
        // repository, the deployable path verifier, a validator and the clock.
        return new McpProxyImportDomainService(
            mcpProxyImportReaderPort,
            mcpProxyWriteDomainService,
            mcpStudioWriteDomainService,
            mcpStudioComposeDomainService,
            gammaMcpProxyRepository,
            deployablePathVerifierPort,
            Validation.buildDefaultValidatorFactory().getValidator(),
            clock
        );
    }

    @Bean
    public McpStudioWriteDomainService mcpStudioWriteDomainService(
        ApimMcpStudioWriterPort apimMcpStudioWriterPort,
        McpProxyPlanWriteDomainService mcpProxyPlanWriteDomainService,
        GammaMcpProxyRepository gammaMcpProxyRepository,
        AmMcpAuthProvisioningPort amMcpAuthProvisioningPort
    ) {
        // Studio writes go through the writer port, plan writes, the proxy repository and an
        // authorization provisioning port, the type this class supplies through
        // amMcpAuthProvisioningPort.
        return new McpStudioWriteDomainService(
            apimMcpStudioWriterPort, mcpProxyPlanWriteDomainService, gammaMcpProxyRepository, amMcpAuthProvisioningPort
        );
    }

    /**
     * The host's "objectMapper" is taken by parameter name, as for the other adapters on APIM definitions.
     */
    @Bean
    public McpProxyPlanQueryPort mcpProxyPlanQueryPort(
        PlanQueryService planQueryService,
        FlowCrudService flowCrudService,
        io.gravitee.apim.core.api.crud_service.ApiCrudService apiCrudService,
        ObjectMapper objectMapper
    ) {
        // Wraps the host's plan query service and its flow and API crud services into the module's
        // plan query port.
        return new PlanQueryServiceMcpPlanQuery(planQueryService, flowCrudService, apiCrudService, objectMapper);
    }

    @Bean
    public WorkflowArazzoRunnerPort workflowArazzoRunnerPort(ObjectMapper objectMapper) {
        // Takes the host mapper by parameter name, like the plan query adapter, not
        // aimObjectMapper.
        return new ArazzoWasiWorkflowRunner(objectMapper);
    }

    @Bean
    public DefinitionUrlImportPolicy definitionUrlImportPolicy(ImportConfiguration importConfiguration) {
        // Reuses the host's import settings, so definition-URL imports follow the same whitelist
        // and private-address setting as the host's own imports.
        return new DefinitionUrlImportPolicy(
            importConfiguration.getImportWhitelist(),
            importConfiguration.isAllowImportFromPrivate()
        );
    }

    @Bean
    public AzureFoundryClient azureFoundryClient() { return new AzureFoundryClient(); }

    @Bean
    public LlmProvidersTemplateLoader llmProvidersTemplateLoader(Environment environment) {
        // Remote fetching is off unless the property is set to true.
        var remoteEnabled = environment.getProperty("modules.aim.catalog.llm-providers.remote.enabled", Boolean.class, false);
        var remoteUrl = environment.getProperty("modules.aim.catalog.llm-providers.remote.url", String.class, DEFAULT_REMOTE_URL);
        return new LlmProvidersTemplateLoader(remoteEnabled, remoteUrl);
    }

    @Bean
    public ModelPriceListsLoader modelPriceListsLoader(Environment environment) {
        // Reads the same remote.enabled switch as the template loader, so templates and price
        // lists are fetched remotely or not together.
        var remoteEnabled = environment.getProperty("modules.aim.catalog.llm-providers.remote.enabled", Boolean.class, false);
        return new ModelPriceListsLoader(remoteEnabled, priceListsRemoteUrl(environment));
    }

    // Explicit price-lists url wins; otherwise the sibling of the template url.
    static String priceListsRemoteUrl(Environment environment) {
        var explicit = environment.getProperty("modules.aim.catalog.model-price-lists.remote.url");
        // A blank value counts as unset, so an empty property still falls back to deriving the
        // url.
        if (explicit != null && !explicit.isBlank()) {
            return explicit;
        }
        var templateUrl = environment.getProperty("modules.aim.catalog.llm-providers.remote.url", String.class, DEFAULT_REMOTE_URL);
        try {
            // Example: a template url ending in /v1/llm-providers.json becomes one ending in
            // /v1/model-price-lists.json, because resolve replaces the last path segment. A url
            // ending in a slash gets the file name appended. Surrounding spaces are trimmed first.
            return URI.create(templateUrl.trim()).resolve("model-price-lists.json").toString();
        } catch (IllegalArgumentException e) {
            return templateUrl; // a malformed template url is returned unchanged
        }
    }

    @Bean
    public ModelPriceListCatalog modelPriceListCatalog(ModelPriceListsLoader modelPriceListsLoader) {
        // load() runs while the bean is created, so the price lists are read at startup and any
        // exception it throws fails context startup.
        return new ModelPriceListCatalog(modelPriceListsLoader.load());
    }

    @Bean
    public LlmProviderIntegrationCatalog llmProviderIntegrationCatalog(
        CatalogItemRepository catalogItemRepository,
        CatalogSourceRepository catalogSourceRepository,
        LlmProvidersTemplateLoader llmProvidersTemplateLoader
    ) {
        // Templates are loaded once at construction and passed in with the catalog repositories.
        return new LlmProviderIntegrationCatalog(
            catalogItemRepository, catalogSourceRepository, llmProvidersTemplateLoader.load()
        );
    }

    @Bean
    public ModelCatalogFallbackPort modelCatalogFallback(
        LlmProviderIntegrationCatalog llmProviderIntegrationCatalog,
        ModelPriceListCatalog modelPriceListCatalog
    ) {
        // Method references, so each lookup calls templates() and priceLists() again rather than
        // keeping what they returned at wiring time.
        return new CatalogModelFallback(llmProviderIntegrationCatalog::templates, modelPriceListCatalog::priceLists);
    }

    @Bean
    public ProviderServiceCatalogPort providerServiceCatalog(
        LlmProviderIntegrationCatalog llmProviderIntegrationCatalog
    ) {
        // Reads templates through a method reference, like the fallback, rather than a snapshot
        // taken here.
        return new CatalogProviderServices(llmProviderIntegrationCatalog::templates);
    }

    @Bean
    public ModelAutoResyncInitializer modelAutoResyncInitializer(
        ModelResyncSweep modelResyncSweep,
        ObjectProvider<ClusterManager> clusterManager,
        ObjectProvider<LicenseManager> licenseManager,
        LlmProvidersTemplateLoader llmProvidersTemplateLoader,
        Environment environment
    ) {
        // Auto-resync defaults to on, unlike the remote catalog switches, which default to off.
        var enabled = environment.getProperty("modules.aim.catalog.auto-resync.enabled", Boolean.class, true);
        return new ModelAutoResyncInitializer(
            modelResyncSweep, clusterManager.getIfAvailable(), licenseManager.getIfAvailable(), enabled,
            llmProvidersTemplateLoader
        );
    }

    @Bean
    public ModelRefreshScheduler modelRefreshScheduler(
        LlmProvidersTemplateLoader llmProvidersTemplateLoader,
        LlmProviderIntegrationCatalog llmProviderIntegrationCatalog,
        ModelPriceListsLoader modelPriceListsLoader,
        ModelPriceListCatalog modelPriceListCatalog,
        ModelResyncSweep modelResyncSweep,
        ObjectProvider<ClusterManager> clusterManager,
        ObjectProvider<LicenseManager> licenseManager,
        Environment environment
    ) {
        // The scheduler gets both loaders, both catalogs, the resync sweep and the optional
        // cluster and license managers. Its delay is ZERO unless
        // modules.aim.catalog.auto-resync.delay is set.
        return new ModelRefreshScheduler(
            llmProvidersTemplateLoader,
            llmProviderIntegrationCatalog,
            modelPriceListsLoader,
            modelPriceListCatalog,
            modelResyncSweep,
            clusterManager.getIfAvailable(),
            licenseManager.getIfAvailable(),
            resolveRefreshDelay(environment)
        );
    }

    // An unset, unparseable or non-positive delay disables the periodic refresh (Duration.ZERO).
    static Duration resolveRefreshDelay(Environment environment) {
        // Unlike the other intervals, this read has no default delay. Example: a delay of "30"
        // with no unit gives 30 minutes.
        var delay = parseDelay(environment.getProperty("modules.aim.catalog.auto-resync.delay"));
        if (delay <= 0) {
            return Duration.ZERO;
        }
        return Duration.of(delay, parseUnit(environment.getProperty(
            "modules.aim.catalog.auto-resync.unit", String.class, "MINUTES"
        )));
    }

    private static long parseDelay(String raw) {
        // Null and blank return 0, so each caller's <= 0 check turns them into Duration.ZERO.
        // Negative numbers parse and are left to that check.
        if (raw == null || raw.isBlank()) {
            return 0;
        }
        try {
            // Trimming lets " 10 " parse as 10. Values outside the long range throw
            // NumberFormatException and become 0.
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            return 0; // unparseable delay → disabled interval, not a boot failure
        }
    }

    private static ChronoUnit parseUnit(String raw) {
        try {
            // The name must match a TimeUnit constant after upper-casing, so "seconds" maps to
            // SECONDS while "second" falls back to MINUTES. Catching RuntimeException also covers
            // a null raw value.
            return TimeUnit.valueOf(raw.trim().toUpperCase(Locale.ROOT)).toChronoUnit();
        } catch (RuntimeException e) {
            return ChronoUnit.MINUTES; // unparseable unit → default unit, the delay still applies
        }
    }
}
