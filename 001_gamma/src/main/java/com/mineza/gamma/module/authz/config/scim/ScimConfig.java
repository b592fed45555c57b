/*
 * Builds the SCIM part of the authorization module as Spring beans. It reads every SCIM setting
 * into one ScimConfigValues bean and rejects bad cadence or cap values at startup. It then derives
 * the HTTP clients, domain services, use cases, the run executor and the scheduler from that
 * shared bean. One ScimTokenSource is shared by the probe, discovery and directory clients, and
 * the repositories and entity services are injected lazily by bean name. Data flows from config
 * values to clients, then to the domain services, the sync and purge use cases, the runner, the
 * run-start service, the start use cases and finally the scheduler; Spring creates them in
 * dependency order.
 */
package com.mineza.gamma.module.authz.config.scim;

import com.mineza.gamma.authorization.api.AuthzAuditPort;
import com.mineza.gamma.authorization.api.SecretCipher;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityBulkUpsertDomainService;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityCascadeDomainService;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityCycleValidationDomainService;
import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimDirectoryImportDomainService;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimDiscoveryRefreshDomainService;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimMembershipReconcileDomainService;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimPaginationSelectionDomainService;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimPrincipalPurgeDomainService;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimPrincipalSweepDomainService;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimRunStartDomainService;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimScheduleDomainService;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimSyncAuditDomainService;
import com.mineza.gamma.authorization.core.scim.model.ScimConfigValues;
import com.mineza.gamma.authorization.core.scim.repository.ScimConnectionRepository;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimCronParser;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimDirectoryClient;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimDiscoveryClient;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimProbeClient;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimSyncRunner;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimTokenSource;
import com.mineza.gamma.authorization.core.scim.use_case.CancelScimSyncUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.CreateScimConnectionUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.DeleteScimConnectionUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.DiscoverScimProviderUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.FindPageScimSyncRunsUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.GetScimConnectionUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.GetScimSyncLimitsUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.GetScimSyncRunByIdUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.GetScimSyncRunUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.ListLatestScimSyncRunsUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.ListScimConnectionsUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.PurgeScimDirectoryUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.ReadScimCapabilitiesUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.RefreshScimCapabilitiesUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.StartScimPurgeUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.StartScimSyncUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.SyncScimDirectoryUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.TestScimConnectionUseCase;
import com.mineza.gamma.authorization.core.scim.use_case.UpdateScimConnectionUseCase;
import com.mineza.gamma.authorization.infra.scheduler.ScimSyncScheduler;
import com.mineza.gamma.authorization.infra.service_provider.DataEncryptorSecretCipher;
import com.mineza.gamma.authorization.infra.service_provider.HttpScimDirectoryClient;
import com.mineza.gamma.authorization.infra.service_provider.HttpScimDiscoveryClient;
import com.mineza.gamma.authorization.infra.service_provider.HttpScimProbeClient;
import com.mineza.gamma.authorization.infra.service_provider.HttpScimTokenSource;
import com.mineza.gamma.authorization.infra.service_provider.ScimRetrySchedule;
import com.mineza.gamma.authorization.infra.service_provider.ScimSyncRunnerImpl;
import com.mineza.gamma.authorization.infra.service_provider.SpringScimCronParser;
import com.mineza.gamma.authorization.service.AuthzEntityIdValidator;

import io.gravitee.common.util.DataEncryptor;
import io.gravitee.node.api.cluster.ClusterManager;

import java.time.Duration;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/// SCIM module wiring: secret cipher, HTTP clients, SCIM domain services and use cases, and the sync scheduler.
@Configuration
public class ScimConfig {

    /// Upper bound for `gravitee.authz.scim.discovery.refresh-hours` (10 years in hours).
    static final long MAX_DISCOVERY_REFRESH_HOURS = 87_600L;

    /**
     * The cipher wraps the DataEncryptor bean named apiPropertiesEncryptor. The one SecretCipher
     * instance goes to the create, update, test, refresh, read and sync use cases, so all of them
     * work with stored connection secrets through the same encryptor.
     */
    @Bean
    public SecretCipher authzSecretCipher(@Qualifier("apiPropertiesEncryptor") DataEncryptor dataEncryptor) {
        return new DataEncryptorSecretCipher(dataEncryptor);
    }

    /**
     * Each setting uses nested Spring placeholders, so the first key that is set wins, then the
     * older modules.authorization keys, then the literal default. For example, if only
     * modules.authorization.scim.probe.allow-local-address=true is set, the first two keys are
     * absent and allowLocalAddress resolves to true. With nothing set, it is false.
     */
    @Bean
    public ScimConfigValues scimConfigValues(
        @Value("${gravitee.authz.scim.allow-local-address:${modules.authorization.scim.allow-local-address:${modules.authorization.scim.probe.allow-local-address:false}}}") boolean allowLocalAddress,
        @Value("${gravitee.authz.scim.allow-private-address:${modules.authorization.scim.allow-private-address:${modules.authorization.scim.probe.allow-private-address:false}}}") boolean allowPrivateAddress,
        @Value("${gravitee.authz.scim.token.timeout-seconds:${modules.authorization.scim.token.timeout-seconds:10}}") long tokenTimeoutSeconds,
        @Value("${gravitee.authz.scim.probe.timeout-seconds:${modules.authorization.scim.probe.timeout-seconds:10}}") long probeTimeoutSeconds,
        @Value("${gravitee.authz.scim.sync.timeout-seconds:${modules.authorization.scim.sync.timeout-seconds:30}}") long syncTimeoutSeconds,
        @Value("${gravitee.authz.scim.sync.retry.max-attempts:${modules.authorization.scim.sync.retry.max-attempts:3}}") int retryMaxAttempts,
        @Value("${gravitee.authz.scim.sync.retry.initial-backoff-ms:${modules.authorization.scim.sync.retry.initial-backoff-ms:500}}") long retryInitialBackoffMs,
        @Value("${gravitee.authz.scim.sync.retry.max-backoff-seconds:${modules.authorization.scim.sync.retry.max-backoff-seconds:60}}") long retryMaxBackoffSeconds,
        @Value("${gravitee.authz.scim.sync.page-size:${modules.authorization.scim.sync.page-size:100}}") int pageSize,
        @Value("${gravitee.authz.scim.sync.batch-size:${modules.authorization.scim.sync.batch-size:50}}") int batchSize,
        // Shares the gravitee.authz.sync.max-entities key rather than a SCIM-specific one.
        @Value("${gravitee.authz.sync.max-entities:1000}") int maxEntities,
        @Value("${gravitee.authz.scim.sync.report-retention:${modules.authorization.scim.sync.report-retention:50}}") int reportRetention,
        @Value("${gravitee.authz.scim.sync.deadline-minutes:${modules.authorization.scim.sync.deadline-minutes:60}}") long deadlineMinutes,
        @Value("${gravitee.authz.scim.sync.full-interval-hours:${modules.authorization.scim.sync.full-interval-hours:24}}") long fullIntervalHours,
        @Value("${gravitee.authz.scim.scheduler.tick-seconds:${modules.authorization.scim.scheduler.tick-seconds:60}}") long schedulerTickSeconds,
        @Value("${gravitee.authz.scim.scheduler.backoff-minutes:${modules.authorization.scim.scheduler.backoff-minutes:5}}") long schedulerBackoffMinutes,
        @Value("${gravitee.authz.scim.scheduler.backoff-cap-minutes:${modules.authorization.scim.scheduler.backoff-cap-minutes:60}}") long schedulerBackoffCapMinutes,
        @Value("${gravitee.authz.scim.scheduler.max-concurrent-syncs:${modules.authorization.scim.scheduler.max-concurrent-syncs:5}}") int maxConcurrentSyncs,
        @Value("${gravitee.authz.scim.scheduler.enabled:${modules.authorization.scim.scheduler.enabled:true}}") boolean schedulerEnabled,
        @Value("${gravitee.authz.scim.discovery.refresh-hours:${modules.authorization.scim.discovery.refresh-hours:24}}") long discoveryRefreshHours
    ) {
        // Reject an invalid full-sync cadence at boot.
        if (fullIntervalHours < 1) {
            // A value of 0 or below stops context startup with this exception, instead of yielding
            // a zero or negative Duration.ofHours later. For example, full-interval-hours=0 fails
            // here, and 1 passes as PT1H.
            throw new IllegalArgumentException(
                "gravitee.authz.scim.sync.full-interval-hours must be at least 1, got " + fullIntervalHours
            );
        }
        // Same fail-fast guard for the discovery-refresh cadence.
        if (discoveryRefreshHours < 1 || discoveryRefreshHours > MAX_DISCOVERY_REFRESH_HOURS) {
            // The allowed range is 1 to 87,600 inclusive. For example, 87,600 becomes
            // Duration.ofHours(87600), while 87,601 or 0 fails startup. The upper bound also keeps
            // the hour count far from the point where Duration.ofHours would overflow.
            throw new IllegalArgumentException(
                "gravitee.authz.scim.discovery.refresh-hours must be between 1 and " +
                MAX_DISCOVERY_REFRESH_HOURS +
                ", got " +
                discoveryRefreshHours
            );
        }
        // Reject a non-positive directory-sync cap at boot.
        if (maxEntities < 1) {
            // The directory-sync cap must be at least 1. Only fullIntervalHours,
            // discoveryRefreshHours and maxEntities are range-checked here; every other value goes
            // into the record as read.
            throw new IllegalArgumentException(
                "gravitee.authz.sync.max-entities must be at least 1, got " + maxEntities
            );
        }
        // The record takes its arguments by position, and several neighbours share the Duration
        // type. Swapping two of them would still compile but would feed the wrong timeout or
        // backoff downstream. Units are converted here: the 500 ms default becomes PT0.5S,
        // deadline-minutes 60 becomes PT1H, and tick-seconds 60 becomes PT1M.
        return new ScimConfigValues(
            allowLocalAddress,
            allowPrivateAddress,
            Duration.ofSeconds(tokenTimeoutSeconds),
            Duration.ofSeconds(probeTimeoutSeconds),
            Duration.ofSeconds(syncTimeoutSeconds),
            retryMaxAttempts,
            Duration.ofMillis(retryInitialBackoffMs),
            Duration.ofSeconds(retryMaxBackoffSeconds),
            pageSize,
            batchSize,
            maxEntities,
            reportRetention,
            Duration.ofMinutes(deadlineMinutes),
            Duration.ofHours(fullIntervalHours),
            Duration.ofSeconds(schedulerTickSeconds),
            Duration.ofMinutes(schedulerBackoffMinutes),
            Duration.ofMinutes(schedulerBackoffCapMinutes),
            maxConcurrentSyncs,
            schedulerEnabled,
            Duration.ofHours(discoveryRefreshHours)
        );
    }

    /**
     * Only the two address flags and the token timeout (10 s by default) configure the token
     * source. The probe, discovery and directory client beans all receive this same instance.
     */
    @Bean
    public ScimTokenSource scimTokenSource(ScimConfigValues scimConfigValues) {
        return new HttpScimTokenSource(
            scimConfigValues.allowLocalAddress(),
            scimConfigValues.allowPrivateAddress(),
            scimConfigValues.tokenTimeout()
        );
    }

    /**
     * The probe client uses the same address flags as the token source, plus the probe timeout.
     */
    @Bean
    public ScimProbeClient scimProbeClient(ScimConfigValues scimConfigValues, ScimTokenSource scimTokenSource) {
        return new HttpScimProbeClient(
            scimConfigValues.allowLocalAddress(),
            scimConfigValues.allowPrivateAddress(),
            scimConfigValues.probeTimeout(),
            scimTokenSource
        );
    }

    /**
     * There is no separate discovery timeout key. The discovery client reuses probeTimeout, so
     * changing probe.timeout-seconds affects both the probe client and the discovery client.
     */
    @Bean
    public ScimDiscoveryClient scimDiscoveryClient(ScimConfigValues scimConfigValues, ScimTokenSource scimTokenSource) {
        return new HttpScimDiscoveryClient(
            scimConfigValues.allowLocalAddress(),
            scimConfigValues.allowPrivateAddress(),
            scimConfigValues.probeTimeout(),
            scimTokenSource
        );
    }

    @Bean
    public DiscoverScimProviderUseCase discoverScimProviderUseCase(ScimDiscoveryClient scimDiscoveryClient) {
        // Needs only the discovery client, with no repository, cipher or audit dependency.
        return new DiscoverScimProviderUseCase(scimDiscoveryClient);
    }

    // Repositories are injected by qualifier and @Lazy, so they are resolved on first use.
    @Bean
    public CreateScimConnectionUseCase createScimConnectionUseCase(
        @Lazy @Qualifier("scimConnectionRepository") ScimConnectionRepository connectionRepository,
        @Lazy @Qualifier("authzEntityRepository") AuthzEntityRepository authzEntityRepository,
        SecretCipher authzSecretCipher,
        AuthzAuditPort authzAuditPort,
        ScimCronParser scimCronParser,
        ScimScheduleDomainService scimScheduleDomainService,
        ScimConfigValues scimConfigValues,
        ScimDiscoveryClient scimDiscoveryClient
    ) {
        return new CreateScimConnectionUseCase(
            connectionRepository,
            authzEntityRepository,
            authzSecretCipher,
            authzAuditPort,
            scimCronParser,
            scimScheduleDomainService,
            scimConfigValues,
            scimDiscoveryClient
        );
    }

    /**
     * Reads one connection. It uses the run repository and schedule service alongside the
     * connection repository.
     */
    @Bean
    public GetScimConnectionUseCase getScimConnectionUseCase(
        @Lazy @Qualifier("scimConnectionRepository") ScimConnectionRepository connectionRepository,
        @Lazy @Qualifier("scimSyncRunRepository") ScimSyncRunRepository runRepository,
        ScimScheduleDomainService scimScheduleDomainService
    ) {
        return new GetScimConnectionUseCase(connectionRepository, runRepository, scimScheduleDomainService);
    }

    /**
     * Takes the same three dependencies as the single-connection read, applied to the whole list.
     */
    @Bean
    public ListScimConnectionsUseCase listScimConnectionsUseCase(
        @Lazy @Qualifier("scimConnectionRepository") ScimConnectionRepository connectionRepository,
        @Lazy @Qualifier("scimSyncRunRepository") ScimSyncRunRepository runRepository,
        ScimScheduleDomainService scimScheduleDomainService
    ) {
        return new ListScimConnectionsUseCase(connectionRepository, runRepository, scimScheduleDomainService);
    }

    /**
     * Hands the whole ScimConfigValues record to the use case, so the limits it reports come from
     * the values resolved and checked at startup.
     */
    @Bean
    public GetScimSyncLimitsUseCase getScimSyncLimitsUseCase(ScimConfigValues scimConfigValues) {
        return new GetScimSyncLimitsUseCase(scimConfigValues);
    }

    /**
     * Unlike creation, update takes the run repository. It does not take the entity repository or
     * the discovery client.
     */
    @Bean
    public UpdateScimConnectionUseCase updateScimConnectionUseCase(
        @Lazy @Qualifier("scimConnectionRepository") ScimConnectionRepository connectionRepository,
        SecretCipher authzSecretCipher,
        AuthzAuditPort authzAuditPort,
        ScimCronParser scimCronParser,
        @Lazy @Qualifier("scimSyncRunRepository") ScimSyncRunRepository runRepository,
        ScimScheduleDomainService scimScheduleDomainService,
        ScimConfigValues scimConfigValues
    ) {
        return new UpdateScimConnectionUseCase(
            connectionRepository,
            authzSecretCipher,
            authzAuditPort,
            scimCronParser,
            runRepository,
            scimScheduleDomainService,
            scimConfigValues
        );
    }

    /**
     * principalSweep is the same ScimPrincipalSweepDomainService singleton that the directory-sync
     * use case receives. Delete and sync therefore share one sweep implementation and batch size.
     */
    @Bean
    public DeleteScimConnectionUseCase deleteScimConnectionUseCase(
        @Lazy @Qualifier("scimConnectionRepository") ScimConnectionRepository connectionRepository,
        @Lazy @Qualifier("scimSyncRunRepository") ScimSyncRunRepository runRepository,
        AuthzAuditPort authzAuditPort,
        ScimPrincipalSweepDomainService principalSweep
    ) {
        return new DeleteScimConnectionUseCase(connectionRepository, runRepository, authzAuditPort, principalSweep);
    }

    /**
     * Test combines the probe client, the discovery client and the discovery refresh service. Its
     * timeouts come from probeTimeout through both clients.
     */
    @Bean
    public TestScimConnectionUseCase testScimConnectionUseCase(
        @Lazy @Qualifier("scimConnectionRepository") ScimConnectionRepository connectionRepository,
        ScimProbeClient scimProbeClient,
        ScimDiscoveryClient scimDiscoveryClient,
        ScimDiscoveryRefreshDomainService scimDiscoveryRefreshDomainService,
        SecretCipher authzSecretCipher,
        AuthzAuditPort authzAuditPort,
        ScimConfigValues scimConfigValues
    ) {
        return new TestScimConnectionUseCase(
            connectionRepository,
            scimProbeClient,
            scimDiscoveryClient,
            scimDiscoveryRefreshDomainService,
            authzSecretCipher,
            authzAuditPort,
            scimConfigValues
        );
    }

    /**
     * Refresh shares the discovery refresh service with the test and sync use cases. Unlike the
     * read use case, it also takes the audit port.
     */
    @Bean
    public RefreshScimCapabilitiesUseCase refreshScimCapabilitiesUseCase(
        @Lazy @Qualifier("scimConnectionRepository") ScimConnectionRepository connectionRepository,
        ScimDiscoveryClient scimDiscoveryClient,
        ScimDiscoveryRefreshDomainService scimDiscoveryRefreshDomainService,
        SecretCipher authzSecretCipher,
        AuthzAuditPort authzAuditPort
    ) {
        return new RefreshScimCapabilitiesUseCase(
            connectionRepository,
            scimDiscoveryClient,
            scimDiscoveryRefreshDomainService,
            authzSecretCipher,
            authzAuditPort
        );
    }

    /**
     * Read takes only the connection repository, the discovery client and the cipher. It gets
     * neither the refresh service nor the audit port.
     */
    @Bean
    public ReadScimCapabilitiesUseCase readScimCapabilitiesUseCase(
        @Lazy @Qualifier("scimConnectionRepository") ScimConnectionRepository connectionRepository,
        ScimDiscoveryClient scimDiscoveryClient,
        SecretCipher authzSecretCipher
    ) {
        return new ReadScimCapabilitiesUseCase(connectionRepository, scimDiscoveryClient, authzSecretCipher);
    }

    /**
     * The directory client is the only client built with syncTimeout (30 s by default) and a retry
     * schedule. It shares the token source with the probe and discovery clients.
     */
    @Bean
    public ScimDirectoryClient scimDirectoryClient(ScimConfigValues scimConfigValues, ScimTokenSource scimTokenSource) {
        return new HttpScimDirectoryClient(
            scimConfigValues.allowLocalAddress(),
            scimConfigValues.allowPrivateAddress(),
            scimConfigValues.syncTimeout(),
            new ScimRetrySchedule(
                scimConfigValues.retryMaxAttempts(),
                scimConfigValues.retryInitialBackoff(),
                scimConfigValues.retryMaxBackoff()
            ),
            scimTokenSource
        );
    }

    /// The discovery (capabilities) refresh domain service, using the
    /// `gravitee.authz.scim.discovery.refresh-hours` interval (24h by default).
    @Bean
    public ScimDiscoveryRefreshDomainService scimDiscoveryRefreshDomainService(
        ScimDiscoveryClient scimDiscoveryClient,
        @Lazy @Qualifier("scimConnectionRepository") ScimConnectionRepository connectionRepository,
        ScimConfigValues scimConfigValues
    ) {
        // discoveryRefresh is the refresh-hours value already range-checked in scimConfigValues.
        // The default of 24 arrives here as PT24H.
        return new ScimDiscoveryRefreshDomainService(
            scimDiscoveryClient,
            connectionRepository,
            scimConfigValues.discoveryRefresh()
        );
    }

    /// Stateless pagination selector; takes no dependencies.
    @Bean
    public ScimPaginationSelectionDomainService scimPaginationSelectionDomainService() {
        // Created with no arguments and injected only into the import engine.
        return new ScimPaginationSelectionDomainService();
    }

    /// The directory import engine.
    @Bean
    public ScimDirectoryImportDomainService scimDirectoryImportDomainService(
        ScimDirectoryClient scimDirectoryClient,
        @Lazy @Qualifier("scimSyncRunRepository") ScimSyncRunRepository runRepository,
        @Lazy @Qualifier("authzEntityRepository") AuthzEntityRepository authzEntityRepository,
        @Lazy @Qualifier("entityBulkUpsertDomainService") EntityBulkUpsertDomainService entityBulkUpsertDomainService,
        @Lazy @Qualifier(
            "entityCycleValidationDomainService"
        ) EntityCycleValidationDomainService entityCycleValidationDomainService,
        AuthzEntityIdValidator authzEntityIdValidator,
        ScimPaginationSelectionDomainService scimPaginationSelectionDomainService,
        ScimConfigValues scimConfigValues
    ) {
        // Receives the whole config record rather than single values. The page size, maxEntities
        // and other sync settings it reads all come from the validated bean, and the
        // cycle-validation service is resolved lazily by its bean name.
        return new ScimDirectoryImportDomainService(
            scimDirectoryClient,
            runRepository,
            authzEntityRepository,
            entityBulkUpsertDomainService,
            entityCycleValidationDomainService,
            authzEntityIdValidator,
            scimPaginationSelectionDomainService,
            scimConfigValues
        );
    }

    /// The cross-run principal sweep, processed in batches of `batchSize`.
    @Bean
    public ScimPrincipalSweepDomainService scimPrincipalSweepDomainService(
        @Lazy @Qualifier("authzEntityRepository") AuthzEntityRepository authzEntityRepository,
        @Lazy @Qualifier("entityBulkUpsertDomainService") EntityBulkUpsertDomainService entityBulkUpsertDomainService,
        @Lazy @Qualifier("scimSyncRunRepository") ScimSyncRunRepository runRepository,
        ScimConfigValues scimConfigValues
    ) {
        // Only batchSize is taken from the config, as a plain int (50 by default). Changing
        // sync.batch-size therefore also changes the purge and reconcile batches, which read the
        // same value.
        return new ScimPrincipalSweepDomainService(
            authzEntityRepository,
            entityBulkUpsertDomainService,
            runRepository,
            scimConfigValues.batchSize()
        );
    }

    /// The SCIM-directory purge, using the entity cascade service, processed in batches of `batchSize`.
    @Bean
    public ScimPrincipalPurgeDomainService scimPrincipalPurgeDomainService(
        @Lazy @Qualifier("authzEntityRepository") AuthzEntityRepository authzEntityRepository,
        @Lazy @Qualifier("entityCascadeDomainService") EntityCascadeDomainService entityCascadeDomainService,
        @Lazy @Qualifier("scimSyncRunRepository") ScimSyncRunRepository runRepository,
        @Lazy @Qualifier("scimConnectionRepository") ScimConnectionRepository connectionRepository,
        ScimConfigValues scimConfigValues
    ) {
        // Purge is the only one of these services that takes both the entity cascade service and
        // the connection repository. It uses the same batchSize as the sweep and reconcile
        // services.
        return new ScimPrincipalPurgeDomainService(
            authzEntityRepository,
            entityCascadeDomainService,
            runRepository,
            connectionRepository,
            scimConfigValues.batchSize()
        );
    }

    /// The directory-purge use case, delegating to the purge domain service.
    @Bean
    public PurgeScimDirectoryUseCase purgeScimDirectoryUseCase(
        ScimPrincipalPurgeDomainService scimPrincipalPurgeDomainService,
        @Lazy @Qualifier("scimSyncRunRepository") ScimSyncRunRepository runRepository
    ) {
        // Purge takes just the purge domain service and the run repository. The runner receives
        // this bean alongside the sync use case.
        return new PurgeScimDirectoryUseCase(scimPrincipalPurgeDomainService, runRepository);
    }

    /// The membership-reconcile domain service, processed in batches of `batchSize`.
    @Bean
    public ScimMembershipReconcileDomainService scimMembershipReconcileDomainService(
        @Lazy @Qualifier("authzEntityRepository") AuthzEntityRepository authzEntityRepository,
        @Lazy @Qualifier("entityBulkUpsertDomainService") EntityBulkUpsertDomainService entityBulkUpsertDomainService,
        @Lazy @Qualifier("scimSyncRunRepository") ScimSyncRunRepository runRepository,
        ScimConfigValues scimConfigValues
    ) {
        // Built with the same four dependencies as the sweep service. The batch size is again
        // scimConfigValues.batchSize().
        return new ScimMembershipReconcileDomainService(
            authzEntityRepository,
            entityBulkUpsertDomainService,
            runRepository,
            scimConfigValues.batchSize()
        );
    }

    /// The directory-sync coordinator: discovery refresh, import, membership reconcile and sweep.
    @Bean
    public SyncScimDirectoryUseCase syncScimDirectoryUseCase(
        ScimDiscoveryRefreshDomainService scimDiscoveryRefreshDomainService,
        ScimDirectoryImportDomainService scimDirectoryImportDomainService,
        ScimMembershipReconcileDomainService scimMembershipReconcileDomainService,
        ScimPrincipalSweepDomainService scimPrincipalSweepDomainService,
        @Lazy @Qualifier("scimSyncRunRepository") ScimSyncRunRepository runRepository,
        @Lazy @Qualifier("scimConnectionRepository") ScimConnectionRepository connectionRepository,
        SecretCipher authzSecretCipher
    ) {
        // The four domain services injected here are the singletons built above. The sweep passed
        // in is the same instance used by the delete use case, and the cipher is the shared
        // authzSecretCipher.
        return new SyncScimDirectoryUseCase(
            scimDiscoveryRefreshDomainService,
            scimDirectoryImportDomainService,
            scimMembershipReconcileDomainService,
            scimPrincipalSweepDomainService,
            runRepository,
            connectionRepository,
            authzSecretCipher
        );
    }

    /// Audit events for SCIM sync runs.
    @Bean
    public ScimSyncAuditDomainService scimSyncAuditDomainService(
        AuthzAuditPort authzAuditPort,
        @Lazy @Qualifier("scimSyncRunRepository") ScimSyncRunRepository runRepository
    ) {
        // A single audit service instance is shared by the runner, the run-start service and the
        // cancel use case.
        return new ScimSyncAuditDomainService(authzAuditPort, runRepository);
    }

    /// Runs sync and purge jobs; run reports are retained per `scimConfigValues.reportRetention()`.
    @Bean
    public ScimSyncRunner scimSyncRunner(
        SyncScimDirectoryUseCase syncScimDirectoryUseCase,
        PurgeScimDirectoryUseCase purgeScimDirectoryUseCase,
        @Lazy @Qualifier("scimSyncRunRepository") ScimSyncRunRepository runRepository,
        ScimSyncAuditDomainService scimSyncAuditDomainService,
        ScimConfigValues scimConfigValues
    ) {
        // reportRetention is passed as a plain int (50 by default). The runner gets both the sync
        // and the purge use case, so both kinds of run go through this one ScimSyncRunner.
        return new ScimSyncRunnerImpl(
            syncScimDirectoryUseCase,
            purgeScimDirectoryUseCase,
            runRepository,
            scimSyncAuditDomainService,
            scimConfigValues.reportRetention()
        );
    }

    /// The run-start domain service used by the start use cases.
    @Bean
    public ScimRunStartDomainService scimRunStartDomainService(
        @Lazy @Qualifier("scimSyncRunRepository") ScimSyncRunRepository runRepository,
        ScimSyncRunner scimSyncRunner,
        ScimSyncAuditDomainService scimSyncAuditDomainService
    ) {
        // Links the run repository, the runner and the audit service. Both start use cases receive
        // this same instance, so sync and purge starts share one path to the runner.
        return new ScimRunStartDomainService(runRepository, scimSyncRunner, scimSyncAuditDomainService);
    }

    /// Starts a sync run, bounded by the configured deadline and full-sync interval.
    @Bean
    public StartScimSyncUseCase startScimUserSyncUseCase(
        @Lazy @Qualifier("scimConnectionRepository") ScimConnectionRepository connectionRepository,
        ScimRunStartDomainService scimRunStartDomainService,
        ScimConfigValues scimConfigValues
    ) {
        // The bean is named startScimUserSyncUseCase, not after its type. The scheduler's
        // parameter uses that same name. With defaults, the use case receives deadline PT1H and
        // fullInterval PT24H.
        return new StartScimSyncUseCase(
            connectionRepository,
            scimRunStartDomainService,
            scimConfigValues.deadline(),
            scimConfigValues.fullInterval()
        );
    }

    /// Starts a directory purge run, bounded by the configured deadline.
    @Bean
    public StartScimPurgeUseCase startScimPurgeUseCase(
        @Lazy @Qualifier("scimConnectionRepository") ScimConnectionRepository connectionRepository,
        ScimRunStartDomainService scimRunStartDomainService,
        ScimConfigValues scimConfigValues
    ) {
        // Purge starts get only the deadline (PT1H by default). There is no full-sync interval
        // here.
        return new StartScimPurgeUseCase(connectionRepository, scimRunStartDomainService, scimConfigValues.deadline());
    }

    // -- Automated sync scheduling -------------------------------------

    /// Spring-based cron evaluator behind the `ScimCronParser` port.
    @Bean
    public ScimCronParser scimCronParser() {
        // This single parser is shared by the create and update use cases and the schedule domain
        // service.
        return new SpringScimCronParser();
    }

    @Bean
    public ScimScheduleDomainService scimScheduleDomainService(ScimCronParser scimCronParser) {
        // The schedule service wraps the shared cron parser. The create, get, list and update use
        // cases and the scheduler all receive this same instance.
        return new ScimScheduleDomainService(scimCronParser);
    }

    /// The in-process sync scheduler. `clusterManager` is resolved on demand and may be absent.
    @Bean
    public ScimSyncScheduler scimSyncScheduler(
        @Lazy @Qualifier("scimConnectionRepository") ScimConnectionRepository connectionRepository,
        @Lazy @Qualifier("scimSyncRunRepository") ScimSyncRunRepository runRepository,
        StartScimSyncUseCase startScimUserSyncUseCase,
        ScimScheduleDomainService scimScheduleDomainService,
        ObjectProvider<ClusterManager> clusterManager,
        ScimConfigValues scimConfigValues
    ) {
        // clusterManager::getIfAvailable hands the scheduler a supplier rather than a
        // ClusterManager. Each call looks the bean up again and yields null when none is
        // registered. The scheduler starts syncs through the same StartScimSyncUseCase bean. With
        // defaults, it ticks every PT1M, backs off PT5M capped at PT1H, allows 5 concurrent syncs
        // and is enabled.
        return new ScimSyncScheduler(
            connectionRepository,
            runRepository,
            startScimUserSyncUseCase,
            scimScheduleDomainService,
            clusterManager::getIfAvailable,
            scimConfigValues.schedulerTick(),
            scimConfigValues.schedulerBackoff(),
            scimConfigValues.schedulerBackoffCap(),
            scimConfigValues.maxConcurrentSyncs(),
            scimConfigValues.schedulerEnabled()
        );
    }

    // -- Sync run state ---------------------------------------------------------------

    /// Cancels an in-progress sync run.
    @Bean
    public CancelScimSyncUseCase cancelScimSyncUseCase(
        @Lazy @Qualifier("scimConnectionRepository") ScimConnectionRepository connectionRepository,
        @Lazy @Qualifier("scimSyncRunRepository") ScimSyncRunRepository runRepository,
        ScimSyncAuditDomainService scimSyncAuditDomainService
    ) {
        // Cancel shares the audit service with the runner and the run-start service, so audit
        // events for cancelled runs go through the same service as the runner's.
        return new CancelScimSyncUseCase(connectionRepository, runRepository, scimSyncAuditDomainService);
    }

    /// Sync run summary read.
    @Bean
    public GetScimSyncRunUseCase getScimSyncRunUseCase(
        @Lazy @Qualifier("scimSyncRunRepository") ScimSyncRunRepository runRepository
    ) {
        // The summary read takes only the run repository.
        return new GetScimSyncRunUseCase(runRepository);
    }

    /// Paginated sync run history.
    @Bean
    public FindPageScimSyncRunsUseCase findPageScimSyncRunsUseCase(
        @Lazy @Qualifier("scimSyncRunRepository") ScimSyncRunRepository runRepository
    ) {
        // Paginated history likewise takes only the run repository.
        return new FindPageScimSyncRunsUseCase(runRepository);
    }

    /// Single sync run read by id.
    @Bean
    public GetScimSyncRunByIdUseCase getScimSyncRunByIdUseCase(
        @Lazy @Qualifier("scimSyncRunRepository") ScimSyncRunRepository runRepository
    ) {
        // The by-id read takes only the run repository.
        return new GetScimSyncRunByIdUseCase(runRepository);
    }

    /// Latest sync runs across connections.
    @Bean
    public ListLatestScimSyncRunsUseCase listLatestScimSyncRunsUseCase(
        @Lazy @Qualifier("scimSyncRunRepository") ScimSyncRunRepository runRepository
    ) {
        // The latest-runs read across connections depends only on the run repository, like the
        // other read use cases.
        return new ListLatestScimSyncRunsUseCase(runRepository);
    }
}
