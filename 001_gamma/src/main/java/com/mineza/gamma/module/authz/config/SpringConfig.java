/*
 * Wires the authorization module into the Spring context by building its use cases, domain
 * services and adapters. Each bean method builds one object and receives its collaborators as
 * method parameters. Platform repositories arrive as lazy, name-qualified proxies, so creating an
 * authorization bean does not force those repositories to exist yet. Platform audit, tag, API,
 * plan, connection and async-job services are wrapped behind the module's own port interfaces. A
 * few singletons are shared by many beans: the event publisher, the target resolver and the audit
 * port. A change to one of them therefore reaches policies, PDPs, schemas and entities together.
 * Tunable limits come from gravitee.authz properties, with their defaults written inside the
 * placeholders.
 */
package com.mineza.gamma.module.authz.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.authorization.api.ApimAuthzEndpointWriterPort;
import com.mineza.gamma.authorization.api.ApimShardingTagPort;
import com.mineza.gamma.authorization.api.AuthzAuditPort;
import com.mineza.gamma.authorization.api.AuthzEndpointReadPort;
import com.mineza.gamma.authorization.api.AuthzEventPublisher;
import com.mineza.gamma.authorization.api.AuthzPolicyTextValidator;
import com.mineza.gamma.authorization.api.AuthzSchemaParser;
import com.mineza.gamma.authorization.api.EntityCycleDetectorPort;
import com.mineza.gamma.authorization.audit.ApimAuthzAuditAdapter;
import com.mineza.gamma.authorization.core.am.service_provider.AmDirectoryClient;
import com.mineza.gamma.authorization.core.am.service_provider.AmUserSyncRunner;
import com.mineza.gamma.authorization.core.am.use_case.GetAmUserSyncStatusUseCase;
import com.mineza.gamma.authorization.core.am.use_case.StartAmUserSyncUseCase;
import com.mineza.gamma.authorization.core.am.use_case.SyncAmUsersUseCase;
import com.mineza.gamma.authorization.core.endpoint.domain_service.AuthzEndpointLookupDomainService;
import com.mineza.gamma.authorization.core.endpoint.domain_service.AuthzEndpointWriteService;
import com.mineza.gamma.authorization.core.endpoint.use_case.CreateAuthzEndpointUseCase;
import com.mineza.gamma.authorization.core.endpoint.use_case.DeleteAuthzEndpointUseCase;
import com.mineza.gamma.authorization.core.endpoint.use_case.ListAuthzEndpointsUseCase;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityBulkUpsertDomainService;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityCascadeDomainService;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityCycleValidationDomainService;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityImportPlanner;
import com.mineza.gamma.authorization.core.entity.domain_service.EntityUpsertDomainService;
import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.core.entity.use_case.BulkDeleteAuthzEntitiesUseCase;
import com.mineza.gamma.authorization.core.entity.use_case.BulkImportAuthzEntitiesUseCase;
import com.mineza.gamma.authorization.core.entity.use_case.BulkSetAuthzEntitiesActiveUseCase;
import com.mineza.gamma.authorization.core.entity.use_case.BulkUpsertAuthzEntitiesUseCase;
import com.mineza.gamma.authorization.core.entity.use_case.DeleteAuthzEntityUseCase;
import com.mineza.gamma.authorization.core.entity.use_case.FindApiAliasesUseCase;
import com.mineza.gamma.authorization.core.entity.use_case.FindAuthzEntitiesUseCase;
import com.mineza.gamma.authorization.core.entity.use_case.FindPageAuthzEntitiesUseCase;
import com.mineza.gamma.authorization.core.entity.use_case.GetAuthzEntityUseCase;
import com.mineza.gamma.authorization.core.entity.use_case.GetEntityImportLimitsUseCase;
import com.mineza.gamma.authorization.core.entity.use_case.ImportAuthzEntitiesUseCase;
import com.mineza.gamma.authorization.core.entity.use_case.UpdateAuthzEntityUseCase;
import com.mineza.gamma.authorization.core.entity.use_case.UpsertAuthzEntityUseCase;
import com.mineza.gamma.authorization.core.evaluation.service_provider.AuthzDecisionEngine;
import com.mineza.gamma.authorization.core.evaluation.use_case.EvaluateAuthzUseCase;
import com.mineza.gamma.authorization.core.pdp.domain_service.PdpScopeCascadeDomainService;
import com.mineza.gamma.authorization.core.pdp.repository.AuthzPdpRepository;
import com.mineza.gamma.authorization.core.pdp.use_case.CreateAuthzPdpUseCase;
import com.mineza.gamma.authorization.core.pdp.use_case.DeleteAuthzPdpUseCase;
import com.mineza.gamma.authorization.core.pdp.use_case.GetAuthzPdpUseCase;
import com.mineza.gamma.authorization.core.pdp.use_case.ListAuthzPdpsUseCase;
import com.mineza.gamma.authorization.core.pdp.use_case.ListShardingTagsUseCase;
import com.mineza.gamma.authorization.core.policy.domain_service.PolicyDeploymentDomainService;
import com.mineza.gamma.authorization.core.policy.repository.AuthzPolicyRepository;
import com.mineza.gamma.authorization.core.policy.use_case.CreateAuthzPolicyUseCase;
import com.mineza.gamma.authorization.core.policy.use_case.DeleteAuthzPolicyUseCase;
import com.mineza.gamma.authorization.core.policy.use_case.DeployAuthzPolicyUseCase;
import com.mineza.gamma.authorization.core.policy.use_case.DisableAuthzPolicyUseCase;
import com.mineza.gamma.authorization.core.policy.use_case.FindPageAuthzPoliciesUseCase;
import com.mineza.gamma.authorization.core.policy.use_case.GetAuthzPolicyUseCase;
import com.mineza.gamma.authorization.core.policy.use_case.ListAuthzPoliciesByKindUseCase;
import com.mineza.gamma.authorization.core.policy.use_case.ListAuthzPoliciesUseCase;
import com.mineza.gamma.authorization.core.policy.use_case.UpdateAuthzPolicyUseCase;
import com.mineza.gamma.authorization.core.schema.domain_service.SchemaDeploymentDomainService;
import com.mineza.gamma.authorization.core.schema.domain_service.SchemaMeetingDomainService;
import com.mineza.gamma.authorization.core.schema.domain_service.SchemaTargetDomainService;
import com.mineza.gamma.authorization.core.schema.repository.AuthzSchemaRepository;
import com.mineza.gamma.authorization.core.schema.use_case.CreateSchemaUseCase;
import com.mineza.gamma.authorization.core.schema.use_case.DeleteSchemaUseCase;
import com.mineza.gamma.authorization.core.schema.use_case.GetSchemaUseCase;
import com.mineza.gamma.authorization.core.schema.use_case.ListSchemasUseCase;
import com.mineza.gamma.authorization.core.schema.use_case.ParsedSchemaUseCase;
import com.mineza.gamma.authorization.core.schema.use_case.SaveSchemaUseCase;
import com.mineza.gamma.authorization.core.schema.use_case.SchemaMeetingsUseCase;
import com.mineza.gamma.authorization.core.schema.use_case.UpdateSchemaUseCase;
import com.mineza.gamma.authorization.core.schema.use_case.ValidateSchemaUseCase;
import com.mineza.gamma.authorization.event.EventRepositoryAuthzEventPublisher;
import com.mineza.gamma.authorization.infra.service_provider.AmSdkDirectoryClient;
import com.mineza.gamma.authorization.infra.service_provider.AmSdkDirectoryClientFactory;
import com.mineza.gamma.authorization.infra.service_provider.AmUserSyncRunnerImpl;
import com.mineza.gamma.authorization.infra.service_provider.endpoint.ApiBackedAuthzEndpointRepository;
import com.mineza.gamma.authorization.infra.service_provider.endpoint.ApimAuthzEndpointWriter;
import com.mineza.gamma.authorization.infra.service_provider.evaluation.EmbeddedAuthzDecisionEngine;
import com.mineza.gamma.authorization.infra.service_provider.tag.ApimShardingTagWriter;
import com.mineza.gamma.authorization.service.AuthzEntityCycleValidationAdapter;
import com.mineza.gamma.authorization.service.AuthzEntityIdValidator;
import com.mineza.gamma.authorization.service.AuthzPolicyParsingTextValidator;
import com.mineza.gamma.authorization.service.AuthzSchemaParsingAdapter;
import com.mineza.gamma.authorization.service.AuthzTargetResolver;
import com.mineza.gamma.authorization.service.SchemaMerge;
import com.mineza.gamma.module.authz.config.scim.ScimConfig;

import io.gravitee.apim.core.api.domain_service.VerifyApiPathDomainService;
import io.gravitee.apim.core.api.use_case.CreateHttpApiUseCase;
import io.gravitee.apim.core.async_job.crud_service.AsyncJobCrudService;
import io.gravitee.apim.core.async_job.query_service.AsyncJobQueryService;
import io.gravitee.apim.core.audit.domain_service.AuditDomainService;
import io.gravitee.apim.core.plan.use_case.CreatePlanUseCase;
import io.gravitee.apim.plugin.gamma.api.identity.AmConnectionRepository;
import io.gravitee.apim.plugin.gamma.api.identity.ApimAmConnectionRepository;
import io.gravitee.repository.management.api.ApiRepository;
import io.gravitee.repository.management.api.EventLatestRepository;
import io.gravitee.repository.management.api.EventRepository;
import io.gravitee.rest.api.service.AmConnectionService;
import io.gravitee.rest.api.service.TagService;
import io.gravitee.rest.api.service.v4.ApiService;
import io.gravitee.rest.api.service.v4.ApiStateService;
import io.gravitee.rest.api.service.v4.PlanService;
import io.vertx.core.Vertx;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;

/**
 * Bean methods here never call each other, and every dependency arrives as a parameter, so Spring
 * works out creation order from the parameter types. A bean declared further down is still built
 * first when needed; for example, schemaDeploymentDomainService is declared below
 * saveSchemaUseCase but is created before it. The import adds the beans of ScimConfig to the same
 * context.
 */
@Configuration
@Import(ScimConfig.class)
public class SpringConfig {

    /**
     * Placeholder whose default is 500 when the property is absent. It is kept in one constant
     * because three beans read it: bulk import, import and import limits. All three therefore
     * receive the same integer. The cascade hard limit further down reads a different property and
     * does not follow this one.
     */
    private static final String BULK_MAX_ENTITIES_PROPERTY = "${gravitee.authz.bulk.max-entities:500}";

    /**
     * Both repositories are lazy, so Spring injects proxies and looks up the real beans on the
     * first method call. Building this publisher therefore does not require the event repositories
     * to be initialised. Here the same publisher instance is injected into the policy and schema
     * deployment services, PDP creation and deletion, the PDP cascade, and the entity cascade and
     * upsert services.
     */
    @Bean
    public AuthzEventPublisher authzEventPublisher(
        @Lazy EventRepository eventRepository,
        @Lazy EventLatestRepository eventLatestRepository,
        ObjectMapper objectMapper
    ) {
        return new EventRepositoryAuthzEventPublisher(eventRepository, eventLatestRepository, objectMapper);
    }

    /**
     * Takes no collaborators. One instance is shared by the single delete, bulk delete and update
     * entity use cases, so all three apply the same id rules.
     */
    @Bean
    public AuthzEntityIdValidator authzEntityIdValidator() {
        return new AuthzEntityIdValidator();
    }

    /**
     * Exposed as the AuthzPolicyTextValidator port. The create, update and deploy policy use cases
     * depend on the interface and receive this parsing-based implementation.
     */
    @Bean
    public AuthzPolicyTextValidator authzPolicyTextValidator() {
        return new AuthzPolicyParsingTextValidator();
    }

    /**
     * Wraps the platform AuditDomainService behind the module's audit port. Every bean below that
     * takes AuthzAuditPort receives this one adapter, so audit behaviour changes in one place.
     */
    @Bean
    public AuthzAuditPort authzAuditPort(AuditDomainService auditDomainService) {
        return new ApimAuthzAuditAdapter(auditDomainService);
    }

    /**
     * One instance is shared by the update, deploy, disable and delete policy use cases. All four
     * therefore publish through the same event publisher and resolve targets through the same
     * resolver.
     */
    @Bean
    public PolicyDeploymentDomainService policyDeploymentDomainService(
        AuthzEventPublisher eventPublisher,
        AuthzTargetResolver authzTargetResolver
    ) {
        return new PolicyDeploymentDomainService(eventPublisher, authzTargetResolver);
    }

    @Bean
    public CreateAuthzPolicyUseCase createAuthzPolicyUseCase(
        @Lazy @Qualifier("authzPolicyRepository") AuthzPolicyRepository policyRepository,
        AuthzAuditPort auditPort,
        AuthzTargetResolver authzTargetResolver,
        AuthzPolicyTextValidator authzPolicyTextValidator
    ) {
        return new CreateAuthzPolicyUseCase(policyRepository, auditPort, authzTargetResolver, authzPolicyTextValidator);
    }

    /**
     * Takes the same five collaborators as deployAuthzPolicyUseCase, passed to the constructor in
     * the same order.
     */
    @Bean
    public UpdateAuthzPolicyUseCase updateAuthzPolicyUseCase(
        @Lazy @Qualifier("authzPolicyRepository") AuthzPolicyRepository policyRepository,
        AuthzTargetResolver authzTargetResolver,
        AuthzAuditPort auditPort,
        PolicyDeploymentDomainService policyDeploymentDomainService,
        AuthzPolicyTextValidator authzPolicyTextValidator
    ) {
        return new UpdateAuthzPolicyUseCase(
            policyRepository,
            authzTargetResolver,
            auditPort,
            policyDeploymentDomainService,
            authzPolicyTextValidator
        );
    }

    @Bean
    public DeployAuthzPolicyUseCase deployAuthzPolicyUseCase(
        @Lazy @Qualifier("authzPolicyRepository") AuthzPolicyRepository policyRepository,
        AuthzTargetResolver authzTargetResolver,
        AuthzAuditPort auditPort,
        PolicyDeploymentDomainService policyDeploymentDomainService,
        AuthzPolicyTextValidator authzPolicyTextValidator
    ) {
        return new DeployAuthzPolicyUseCase(
            policyRepository,
            authzTargetResolver,
            auditPort,
            policyDeploymentDomainService,
            authzPolicyTextValidator
        );
    }

    /**
     * Disable needs no text validator or target resolver; it works with the repository, audit port
     * and shared deployment service only.
     */
    @Bean
    public DisableAuthzPolicyUseCase disableAuthzPolicyUseCase(
        @Lazy @Qualifier("authzPolicyRepository") AuthzPolicyRepository policyRepository,
        AuthzAuditPort auditPort,
        PolicyDeploymentDomainService policyDeploymentDomainService
    ) {
        return new DisableAuthzPolicyUseCase(policyRepository, auditPort, policyDeploymentDomainService);
    }

    /**
     * Delete has the same three collaborators as disable, so both reach the event publisher only
     * through the deployment service.
     */
    @Bean
    public DeleteAuthzPolicyUseCase deleteAuthzPolicyUseCase(
        @Lazy @Qualifier("authzPolicyRepository") AuthzPolicyRepository policyRepository,
        AuthzAuditPort auditPort,
        PolicyDeploymentDomainService policyDeploymentDomainService
    ) {
        return new DeleteAuthzPolicyUseCase(policyRepository, auditPort, policyDeploymentDomainService);
    }

    /**
     * Read-only policy queries, here and in the next three beans, each receive only the lazy
     * policy repository.
     */
    @Bean
    public GetAuthzPolicyUseCase getAuthzPolicyUseCase(
        @Lazy @Qualifier("authzPolicyRepository") AuthzPolicyRepository policyRepository
    ) {
        return new GetAuthzPolicyUseCase(policyRepository);
    }

    @Bean
    public ListAuthzPoliciesUseCase listAuthzPoliciesUseCase(
        @Lazy @Qualifier("authzPolicyRepository") AuthzPolicyRepository policyRepository
    ) {
        return new ListAuthzPoliciesUseCase(policyRepository);
    }

    @Bean
    public ListAuthzPoliciesByKindUseCase listAuthzPoliciesByKindUseCase(
        @Lazy @Qualifier("authzPolicyRepository") AuthzPolicyRepository policyRepository
    ) {
        return new ListAuthzPoliciesByKindUseCase(policyRepository);
    }

    @Bean
    public FindPageAuthzPoliciesUseCase findPageAuthzPoliciesUseCase(
        @Lazy @Qualifier("authzPolicyRepository") AuthzPolicyRepository policyRepository
    ) {
        return new FindPageAuthzPoliciesUseCase(policyRepository);
    }

    /**
     * Built on the lazy PDP repository. Policy, schema, PDP cascade and entity beans share this
     * instance, so their target lookups all go through PDP data.
     */
    @Bean
    public AuthzTargetResolver authzTargetResolver(
        @Lazy @Qualifier("authzPdpRepository") AuthzPdpRepository pdpRepository
    ) {
        return new AuthzTargetResolver(pdpRepository);
    }

    /**
     * The bean is named apimShardingTagWriter but its type is the ApimShardingTagPort interface.
     * Parameters are matched by that type, as in listShardingTagsUseCase, whose parameter has a
     * different name.
     */
    @Bean
    public ApimShardingTagPort apimShardingTagWriter(TagService tagService) {
        return new ApimShardingTagWriter(tagService);
    }

    @Bean
    public ListShardingTagsUseCase listShardingTagsUseCase(ApimShardingTagPort apimShardingTagPort) {
        return new ListShardingTagsUseCase(apimShardingTagPort);
    }

    /**
     * Receives the policy, entity and schema repositories plus both endpoint ports. No other bean
     * here is given all of them. Here it is injected into deleteAuthzPdpUseCase.
     */
    @Bean
    public PdpScopeCascadeDomainService pdpScopeCascadeDomainService(
        @Lazy @Qualifier("authzPolicyRepository") AuthzPolicyRepository policyRepository,
        @Lazy @Qualifier("authzEntityRepository") AuthzEntityRepository entityRepository,
        @Lazy @Qualifier("authzSchemaRepository") AuthzSchemaRepository schemaRepository,
        AuthzEventPublisher eventPublisher,
        AuthzTargetResolver authzTargetResolver,
        AuthzEndpointReadPort endpointReadPort,
        ApimAuthzEndpointWriterPort endpointWriter
    ) {
        return new PdpScopeCascadeDomainService(
            policyRepository,
            entityRepository,
            schemaRepository,
            eventPublisher,
            authzTargetResolver,
            endpointReadPort,
            endpointWriter
        );
    }

    /**
     * PDP creation receives the sharding tag port along with the PDP repository, event publisher
     * and audit port.
     */
    @Bean
    public CreateAuthzPdpUseCase createAuthzPdpUseCase(
        @Lazy @Qualifier("authzPdpRepository") AuthzPdpRepository pdpRepository,
        AuthzEventPublisher eventPublisher,
        ApimShardingTagPort apimShardingTagWriter,
        AuthzAuditPort auditPort
    ) {
        return new CreateAuthzPdpUseCase(pdpRepository, eventPublisher, apimShardingTagWriter, auditPort);
    }

    /**
     * Combines the PDP and schema repositories. It is shared by schemaMeetingDomainService,
     * schemaMeetingsUseCase and the create and update schema use cases.
     */
    @Bean
    public SchemaTargetDomainService schemaTargetDomainService(
        @Lazy @Qualifier("authzPdpRepository") AuthzPdpRepository pdpRepository,
        @Lazy @Qualifier("authzSchemaRepository") AuthzSchemaRepository schemaRepository
    ) {
        return new SchemaTargetDomainService(pdpRepository, schemaRepository);
    }

    @Bean
    public SchemaMeetingDomainService schemaMeetingDomainService(
        @Lazy @Qualifier("authzSchemaRepository") AuthzSchemaRepository schemaRepository,
        SchemaTargetDomainService schemaTargetDomainService
    ) {
        // SchemaMerge is constructed inline rather than taken from the context. This service owns
        // its own instance, and no other bean can inject or replace it through Spring.
        return new SchemaMeetingDomainService(schemaRepository, schemaTargetDomainService, new SchemaMerge());
    }

    /**
     * PDP reads, here and in the next bean, need only the lazy PDP repository.
     */
    @Bean
    public GetAuthzPdpUseCase getAuthzPdpUseCase(
        @Lazy @Qualifier("authzPdpRepository") AuthzPdpRepository pdpRepository
    ) {
        return new GetAuthzPdpUseCase(pdpRepository);
    }

    @Bean
    public ListAuthzPdpsUseCase listAuthzPdpsUseCase(
        @Lazy @Qualifier("authzPdpRepository") AuthzPdpRepository pdpRepository
    ) {
        return new ListAuthzPdpsUseCase(pdpRepository);
    }

    /**
     * PDP deletion delegates the wider cleanup to the cascade service above, which holds the other
     * repositories and endpoint ports. This use case itself receives only the PDP repository,
     * publisher, cascade service and audit port.
     */
    @Bean
    public DeleteAuthzPdpUseCase deleteAuthzPdpUseCase(
        @Lazy @Qualifier("authzPdpRepository") AuthzPdpRepository pdpRepository,
        AuthzEventPublisher eventPublisher,
        PdpScopeCascadeDomainService pdpScopeCascadeDomainService,
        AuthzAuditPort auditPort
    ) {
        return new DeleteAuthzPdpUseCase(pdpRepository, eventPublisher, pdpScopeCascadeDomainService, auditPort);
    }

    /**
     * Endpoint reads are served from the platform ApiRepository, with ObjectMapper for conversion,
     * rather than from an authorization repository. The PDP cascade and the endpoint lookup
     * service share this port.
     */
    @Bean
    public AuthzEndpointReadPort authzEndpointReadPort(ApiRepository apiRepository, ObjectMapper objectMapper) {
        return new ApiBackedAuthzEndpointRepository(apiRepository, objectMapper);
    }

    /**
     * Puts seven platform collaborators behind one writer port: ObjectMapper, API creation, plan
     * creation, the plan service, API state, the API service and path verification. The write
     * service, the delete endpoint use case and the PDP cascade all receive this one instance.
     */
    @Bean
    public ApimAuthzEndpointWriterPort apimAuthzEndpointWriter(
        ObjectMapper objectMapper,
        CreateHttpApiUseCase createHttpApiUseCase,
        CreatePlanUseCase createPlanUseCase,
        PlanService planService,
        ApiStateService apiStateService,
        ApiService apiService,
        VerifyApiPathDomainService verifyApiPathDomainService
    ) {
        return new ApimAuthzEndpointWriter(
            objectMapper,
            createHttpApiUseCase,
            createPlanUseCase,
            planService,
            apiStateService,
            apiService,
            verifyApiPathDomainService
        );
    }

    /**
     * Wraps the writer port. createAuthzEndpointUseCase writes through this service, whereas
     * deleteAuthzEndpointUseCase takes the writer port directly.
     */
    @Bean
    public AuthzEndpointWriteService authzEndpointWriteService(ApimAuthzEndpointWriterPort apimWriter) {
        return new AuthzEndpointWriteService(apimWriter);
    }

    /**
     * Joins PDP data with endpoint reads. The create, list and delete endpoint use cases share
     * this lookup, so all three see endpoints the same way.
     */
    @Bean
    public AuthzEndpointLookupDomainService authzEndpointLookupDomainService(
        @Lazy @Qualifier("authzPdpRepository") AuthzPdpRepository pdpRepository,
        AuthzEndpointReadPort readPort
    ) {
        return new AuthzEndpointLookupDomainService(pdpRepository, readPort);
    }

    /**
     * Creation also receives the sharding tag port, the same bean PDP creation uses.
     */
    @Bean
    public CreateAuthzEndpointUseCase createAuthzEndpointUseCase(
        AuthzEndpointLookupDomainService lookup,
        AuthzEndpointWriteService writeService,
        ApimShardingTagPort apimShardingTagWriter
    ) {
        return new CreateAuthzEndpointUseCase(lookup, writeService, apimShardingTagWriter);
    }

    @Bean
    public ListAuthzEndpointsUseCase listAuthzEndpointsUseCase(AuthzEndpointLookupDomainService lookup) {
        return new ListAuthzEndpointsUseCase(lookup);
    }

    @Bean
    public DeleteAuthzEndpointUseCase deleteAuthzEndpointUseCase(
        AuthzEndpointLookupDomainService lookup,
        ApimAuthzEndpointWriterPort apimWriter
    ) {
        return new DeleteAuthzEndpointUseCase(lookup, apimWriter);
    }

    /**
     * Built with no arguments. Evaluation pairs this engine with the lazy policy and entity
     * repositories in the next bean.
     */
    @Bean
    public AuthzDecisionEngine authzDecisionEngine() {
        return new EmbeddedAuthzDecisionEngine();
    }

    /**
     * Needs only the two lazy repositories and the engine; no audit, publisher or resolver is
     * wired in.
     */
    @Bean
    public EvaluateAuthzUseCase evaluateAuthzUseCase(
        @Lazy @Qualifier("authzPolicyRepository") AuthzPolicyRepository policyRepository,
        @Lazy @Qualifier("authzEntityRepository") AuthzEntityRepository entityRepository,
        AuthzDecisionEngine decisionEngine
    ) {
        return new EvaluateAuthzUseCase(policyRepository, entityRepository, decisionEngine);
    }

    /**
     * Takes no collaborators. The validate, parsed, list, save, create and update schema use cases
     * all share this parser.
     */
    @Bean
    public AuthzSchemaParser authzSchemaParser() {
        return new AuthzSchemaParsingAdapter();
    }

    /**
     * Plain schema reads need only the lazy schema repository; the parsed variant below adds the
     * parser.
     */
    @Bean
    public GetSchemaUseCase getSchemaUseCase(
        @Lazy @Qualifier("authzSchemaRepository") AuthzSchemaRepository schemaRepository
    ) {
        return new GetSchemaUseCase(schemaRepository);
    }

    @Bean
    public ParsedSchemaUseCase parsedSchemaUseCase(
        @Lazy @Qualifier("authzSchemaRepository") AuthzSchemaRepository schemaRepository,
        AuthzSchemaParser authzSchemaParser
    ) {
        return new ParsedSchemaUseCase(schemaRepository, authzSchemaParser);
    }

    /**
     * Validation gets the parser alone, with no repository, so it can check schema text without
     * touching stored schemas.
     */
    @Bean
    public ValidateSchemaUseCase validateSchemaUseCase(AuthzSchemaParser authzSchemaParser) {
        return new ValidateSchemaUseCase(authzSchemaParser);
    }

    /**
     * Save receives the meeting and deployment services and the audit port, but no
     * SchemaTargetDomainService, unlike create and update.
     */
    @Bean
    public SaveSchemaUseCase saveSchemaUseCase(
        @Lazy @Qualifier("authzSchemaRepository") AuthzSchemaRepository schemaRepository,
        AuthzSchemaParser authzSchemaParser,
        SchemaMeetingDomainService schemaMeetingDomainService,
        SchemaDeploymentDomainService schemaDeploymentDomainService,
        AuthzAuditPort auditPort
    ) {
        return new SaveSchemaUseCase(
            schemaRepository,
            authzSchemaParser,
            schemaMeetingDomainService,
            schemaDeploymentDomainService,
            auditPort
        );
    }

    /**
     * Uses both the target service and the meeting service built on it, so both share the same
     * target data.
     */
    @Bean
    public SchemaMeetingsUseCase schemaMeetingsUseCase(
        @Lazy @Qualifier("authzSchemaRepository") AuthzSchemaRepository schemaRepository,
        SchemaTargetDomainService schemaTargetDomainService,
        SchemaMeetingDomainService schemaMeetingDomainService
    ) {
        return new SchemaMeetingsUseCase(schemaRepository, schemaTargetDomainService, schemaMeetingDomainService);
    }

    /**
     * Schema deletion reaches events only through the deployment service and needs no parser.
     */
    @Bean
    public DeleteSchemaUseCase deleteSchemaUseCase(
        @Lazy @Qualifier("authzSchemaRepository") AuthzSchemaRepository schemaRepository,
        SchemaDeploymentDomainService schemaDeploymentDomainService,
        AuthzAuditPort auditPort
    ) {
        return new DeleteSchemaUseCase(schemaRepository, schemaDeploymentDomainService, auditPort);
    }

    /**
     * Same pair of collaborators as the policy deployment service, but a separate bean used by the
     * save, delete, create and update schema use cases.
     */
    @Bean
    public SchemaDeploymentDomainService schemaDeploymentDomainService(
        AuthzEventPublisher authzEventPublisher,
        AuthzTargetResolver authzTargetResolver
    ) {
        return new SchemaDeploymentDomainService(authzEventPublisher, authzTargetResolver);
    }

    @Bean
    public ListSchemasUseCase listSchemasUseCase(
        @Lazy @Qualifier("authzSchemaRepository") AuthzSchemaRepository schemaRepository,
        AuthzSchemaParser authzSchemaParser
    ) {
        return new ListSchemasUseCase(schemaRepository, authzSchemaParser);
    }

    /**
     * Create and update receive the same six collaborators in the same constructor order.
     */
    @Bean
    public CreateSchemaUseCase createSchemaUseCase(
        @Lazy @Qualifier("authzSchemaRepository") AuthzSchemaRepository schemaRepository,
        AuthzSchemaParser authzSchemaParser,
        SchemaTargetDomainService schemaTargetDomainService,
        SchemaMeetingDomainService schemaMeetingDomainService,
        SchemaDeploymentDomainService schemaDeploymentDomainService,
        AuthzAuditPort auditPort
    ) {
        return new CreateSchemaUseCase(
            schemaRepository,
            authzSchemaParser,
            schemaTargetDomainService,
            schemaMeetingDomainService,
            schemaDeploymentDomainService,
            auditPort
        );
    }

    @Bean
    public UpdateSchemaUseCase updateSchemaUseCase(
        @Lazy @Qualifier("authzSchemaRepository") AuthzSchemaRepository schemaRepository,
        AuthzSchemaParser authzSchemaParser,
        SchemaTargetDomainService schemaTargetDomainService,
        SchemaMeetingDomainService schemaMeetingDomainService,
        SchemaDeploymentDomainService schemaDeploymentDomainService,
        AuthzAuditPort auditPort
    ) {
        return new UpdateSchemaUseCase(
            schemaRepository,
            authzSchemaParser,
            schemaTargetDomainService,
            schemaMeetingDomainService,
            schemaDeploymentDomainService,
            auditPort
        );
    }

    /**
     * The hard limit defaults to 500 from its own property, independent of
     * BULK_MAX_ENTITIES_PROPERTY. For example, setting only gravitee.authz.bulk.max-entities to
     * 200 leaves this value at 500. A non-integer property value fails conversion when this bean
     * is created.
     */
    @Bean
    public EntityCascadeDomainService entityCascadeDomainService(
        @Lazy @Qualifier("authzEntityRepository") AuthzEntityRepository entityRepository,
        AuthzEventPublisher eventPublisher,
        AuthzTargetResolver authzTargetResolver,
        AuthzAuditPort auditPort,
        @Value("${gravitee.authz.cascade-hard-limit:500}") int cascadeHardLimit
    ) {
        return new EntityCascadeDomainService(
            entityRepository,
            eventPublisher,
            authzTargetResolver,
            auditPort,
            cascadeHardLimit
        );
    }

    /**
     * Single and bulk delete share the id validator and this cascade service, so both go through
     * the same cascade.
     */
    @Bean
    public DeleteAuthzEntityUseCase deleteAuthzEntityUseCase(
        AuthzEntityIdValidator entityIdValidator,
        @Lazy @Qualifier("authzEntityRepository") AuthzEntityRepository authzEntityRepository,
        EntityCascadeDomainService entityCascadeDomainService
    ) {
        return new DeleteAuthzEntityUseCase(entityIdValidator, authzEntityRepository, entityCascadeDomainService);
    }

    @Bean
    public BulkDeleteAuthzEntitiesUseCase bulkDeleteAuthzEntitiesUseCase(
        AuthzEntityIdValidator entityIdValidator,
        @Lazy @Qualifier("authzEntityRepository") AuthzEntityRepository entityRepository,
        EntityCascadeDomainService entityCascadeDomainService
    ) {
        return new BulkDeleteAuthzEntitiesUseCase(entityIdValidator, entityRepository, entityCascadeDomainService);
    }

    /**
     * The active flag change receives the upsert service, so it writes through the same service as
     * upserts rather than through the repository alone.
     */
    @Bean
    public BulkSetAuthzEntitiesActiveUseCase bulkSetAuthzEntitiesActiveUseCase(
        @Lazy @Qualifier("authzEntityRepository") AuthzEntityRepository entityRepository,
        EntityUpsertDomainService entityUpsertDomainService
    ) {
        return new BulkSetAuthzEntitiesActiveUseCase(entityRepository, entityUpsertDomainService);
    }

    /**
     * Here it is injected into bulk set-active, single upsert, update, bulk import, import and the
     * bulk upsert service. Changes to this service affect all of those paths.
     */
    @Bean
    public EntityUpsertDomainService entityUpsertDomainService(
        @Lazy @Qualifier("authzEntityRepository") AuthzEntityRepository entityRepository,
        AuthzEventPublisher eventPublisher,
        AuthzAuditPort auditPort,
        AuthzTargetResolver authzTargetResolver
    ) {
        return new EntityUpsertDomainService(entityRepository, eventPublisher, auditPort, authzTargetResolver);
    }

    /**
     * Adapts the lazy entity repository to the cycle detector port. The validation service built
     * on it is shared by upsert, update, bulk upsert, bulk import and the import planner.
     */
    @Bean
    public EntityCycleDetectorPort entityCycleDetectorPort(
        @Lazy @Qualifier("authzEntityRepository") AuthzEntityRepository entityRepository
    ) {
        return new AuthzEntityCycleValidationAdapter(entityRepository);
    }

    @Bean
    public EntityCycleValidationDomainService entityCycleValidationDomainService(
        EntityCycleDetectorPort entityCycleDetectorPort
    ) {
        return new EntityCycleValidationDomainService(entityCycleDetectorPort);
    }

    /**
     * Single upsert combines the repository and resolver with the shared upsert and cycle
     * validation services.
     */
    @Bean
    public UpsertAuthzEntityUseCase upsertAuthzEntityUseCase(
        @Lazy @Qualifier("authzEntityRepository") AuthzEntityRepository entityRepository,
        AuthzTargetResolver authzTargetResolver,
        EntityUpsertDomainService entityUpsertDomainService,
        EntityCycleValidationDomainService entityCycleValidationDomainService
    ) {
        return new UpsertAuthzEntityUseCase(
            entityRepository,
            authzTargetResolver,
            entityUpsertDomainService,
            entityCycleValidationDomainService
        );
    }

    /**
     * Update takes no repository or resolver directly; it works through the id validator, cycle
     * validation and upsert service.
     */
    @Bean
    public UpdateAuthzEntityUseCase updateAuthzEntityUseCase(
        AuthzEntityIdValidator entityIdValidator,
        EntityCycleValidationDomainService entityCycleValidationDomainService,
        EntityUpsertDomainService entityUpsertDomainService
    ) {
        return new UpdateAuthzEntityUseCase(entityIdValidator, entityCycleValidationDomainService, entityUpsertDomainService);
    }

    /**
     * Shared by bulkUpsertAuthzEntitiesUseCase and syncAmUsersUseCase. AM user sync and API bulk
     * upsert therefore use the same instance, with the same resolver, upsert service and cycle
     * validation behind it.
     */
    @Bean
    public EntityBulkUpsertDomainService entityBulkUpsertDomainService(
        AuthzTargetResolver authzTargetResolver,
        EntityUpsertDomainService entityUpsertDomainService,
        EntityCycleValidationDomainService entityCycleValidationDomainService
    ) {
        return new EntityBulkUpsertDomainService(authzTargetResolver, entityUpsertDomainService, entityCycleValidationDomainService);
    }

    @Bean
    public BulkUpsertAuthzEntitiesUseCase bulkUpsertAuthzEntitiesUseCase(
        EntityBulkUpsertDomainService entityBulkUpsertDomainService
    ) {
        return new BulkUpsertAuthzEntitiesUseCase(entityBulkUpsertDomainService);
    }

    /**
     * Bulk import receives the repository, resolver, upsert and cycle services directly, not the
     * planner or bulk upsert service. Its limit comes from BULK_MAX_ENTITIES_PROPERTY.
     */
    @Bean
    public BulkImportAuthzEntitiesUseCase bulkImportAuthzEntitiesUseCase(
        @Lazy @Qualifier("authzEntityRepository") AuthzEntityRepository entityRepository,
        AuthzTargetResolver authzTargetResolver,
        EntityUpsertDomainService entityUpsertDomainService,
        EntityCycleValidationDomainService entityCycleValidationDomainService,
        @Value(BULK_MAX_ENTITIES_PROPERTY) int bulkImportLimit
    ) {
        return new BulkImportAuthzEntitiesUseCase(
            entityRepository,
            authzTargetResolver,
            entityUpsertDomainService,
            entityCycleValidationDomainService,
            bulkImportLimit
        );
    }

    /**
     * The planner gets the repository, resolver and cycle validation but no upsert service.
     * importAuthzEntitiesUseCase pairs it with the upsert service and the limit.
     */
    @Bean
    public EntityImportPlanner entityImportPlanner(
        @Lazy @Qualifier("authzEntityRepository") AuthzEntityRepository entityRepository,
        AuthzTargetResolver authzTargetResolver,
        EntityCycleValidationDomainService entityCycleValidationDomainService
    ) {
        return new EntityImportPlanner(entityRepository, authzTargetResolver, entityCycleValidationDomainService);
    }

    @Bean
    public ImportAuthzEntitiesUseCase importAuthzEntitiesUseCase(
        EntityImportPlanner entityImportPlanner,
        EntityUpsertDomainService entityUpsertDomainService,
        @Value(BULK_MAX_ENTITIES_PROPERTY) int bulkImportLimit
    ) {
        return new ImportAuthzEntitiesUseCase(entityImportPlanner, entityUpsertDomainService, bulkImportLimit);
    }

    /**
     * Receives the same property as the two import use cases, for example 500 when it is unset.
     * The limit it reports is therefore the number those use cases were built with.
     */
    @Bean
    public GetEntityImportLimitsUseCase getEntityImportLimitsUseCase(
        @Value(BULK_MAX_ENTITIES_PROPERTY) int bulkImportLimit
    ) {
        return new GetEntityImportLimitsUseCase(bulkImportLimit);
    }

    /**
     * Entity reads, in this bean and the next three, each need only the lazy entity repository.
     */
    @Bean
    public GetAuthzEntityUseCase getAuthzEntityUseCase(
        @Lazy @Qualifier("authzEntityRepository") AuthzEntityRepository entityRepository
    ) {
        return new GetAuthzEntityUseCase(entityRepository);
    }

    @Bean
    public FindPageAuthzEntitiesUseCase findPageAuthzEntitiesUseCase(
        @Lazy @Qualifier("authzEntityRepository") AuthzEntityRepository entityRepository
    ) {
        return new FindPageAuthzEntitiesUseCase(entityRepository);
    }

    @Bean
    public FindAuthzEntitiesUseCase findAuthzEntitiesUseCase(
        @Lazy @Qualifier("authzEntityRepository") AuthzEntityRepository entityRepository
    ) {
        return new FindAuthzEntitiesUseCase(entityRepository);
    }

    @Bean
    public FindApiAliasesUseCase findApiAliasesUseCase(
        @Lazy @Qualifier("authzEntityRepository") AuthzEntityRepository entityRepository
    ) {
        return new FindApiAliasesUseCase(entityRepository);
    }

    /**
     * The method name becomes the bean name amConnectionRepository, which the qualifier in
     * startAmUserSyncUseCase refers to. Renaming this method means that qualifier no longer
     * matches. The lazy AmConnectionService is looked up on first use.
     */
    @Bean
    public AmConnectionRepository amConnectionRepository(@Lazy AmConnectionService amConnectionService) {
        return new ApimAmConnectionRepository(amConnectionService);
    }

    // ─── AM directory client ───────────────────────────────────

    @Bean
    public AmSdkDirectoryClientFactory amSdkDirectoryClientFactory(Vertx vertx) {
        // Built on the Vert.x instance taken from the context; the directory client below is
        // created from this factory.
        return new AmSdkDirectoryClientFactory(vertx);
    }

    @Bean
    public AmDirectoryClient amDirectoryClient(AmSdkDirectoryClientFactory amSdkDirectoryClientFactory) {
        // Exposed as the AmDirectoryClient port. Both the sync use case and startAmUserSyncUseCase
        // receive this instance.
        return new AmSdkDirectoryClient(amSdkDirectoryClientFactory);
    }

    /**
     * Defaults when the properties are unset are 1000 for max entities, 50 for page size and 50
     * for batch size. Each value has its own property.
     */
    @Bean
    public SyncAmUsersUseCase syncAmUsersUseCase(
        AmDirectoryClient amDirectoryClient,
        EntityBulkUpsertDomainService entityBulkUpsertDomainService,
        @Value("${gravitee.authz.sync.max-entities:1000}") int maxEntities,
        @Value("${gravitee.authz.sync.page-size:50}") int pageSize,
        @Value("${gravitee.authz.sync.batch-size:50}") int batchSize
    ) {
        // SyncConfig takes three ints by position: max entities, page size, batch size. Swapping
        // them still compiles. For example, with non-default values of 1000 and 100, passing
        // pageSize first would give a max of 100 and a page size of 1000.
        return new SyncAmUsersUseCase(
            amDirectoryClient,
            entityBulkUpsertDomainService,
            new SyncAmUsersUseCase.SyncConfig(maxEntities, pageSize, batchSize)
        );
    }

    /**
     * Combines the sync use case with the async job CRUD service. startAmUserSyncUseCase receives
     * this runner as its last argument.
     */
    @Bean
    public AmUserSyncRunner amUserSyncRunner(SyncAmUsersUseCase syncAmUsersUseCase, AsyncJobCrudService asyncJobCrudService) {
        return new AmUserSyncRunnerImpl(syncAmUsersUseCase, asyncJobCrudService);
    }

    /**
     * Start receives both async job services, the qualified lazy connection repository, the
     * directory client and the runner.
     */
    @Bean
    public StartAmUserSyncUseCase startAmUserSyncUseCase(
        AsyncJobQueryService asyncJobQueryService,
        AsyncJobCrudService asyncJobCrudService,
        @Lazy @Qualifier("amConnectionRepository") AmConnectionRepository amConnectionRepository,
        AmDirectoryClient amDirectoryClient,
        AmUserSyncRunner amUserSyncRunner
    ) {
        return new StartAmUserSyncUseCase(
            asyncJobQueryService,
            asyncJobCrudService,
            amConnectionRepository,
            amDirectoryClient,
            amUserSyncRunner
        );
    }

    /**
     * Status reads need only the async job query service, with no AM client or runner.
     */
    @Bean
    public GetAmUserSyncStatusUseCase getAmUserSyncStatusUseCase(AsyncJobQueryService asyncJobQueryService) {
        return new GetAmUserSyncStatusUseCase(asyncJobQueryService);
    }
}
