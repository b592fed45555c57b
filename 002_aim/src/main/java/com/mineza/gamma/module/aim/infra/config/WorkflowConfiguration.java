/*
 * Registers the persistence, encryption and execution pieces for auth profiles and workflow tools.
 * Both repositories are backed by workflowMongoTemplate, which is derived from the management
 * template's database factory. Credentials go through aimCredentialEncryptor, which wraps the
 * platform's apiPropertiesEncryptor. The CRUD use cases each wrap a repository, and
 * ExecuteWorkflowToolUseCase is where everything meets: both repositories, the OpenAPI source
 * port, the Arazzo runner, the validator, the document reader and the auth header resolver. One
 * LinearArazzoValidator instance is shared by validation and execution.
 */
package com.mineza.gamma.module.aim.infra.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.authprofile.port.repository.AuthProfileRepository;
import com.mineza.gamma.module.aim.core.authprofile.use_case.CreateAuthProfileUseCase;
import com.mineza.gamma.module.aim.core.authprofile.use_case.DeleteAuthProfileUseCase;
import com.mineza.gamma.module.aim.core.authprofile.use_case.GetAuthProfileUseCase;
import com.mineza.gamma.module.aim.core.authprofile.use_case.ListAuthProfilesUseCase;
import com.mineza.gamma.module.aim.core.authprofile.use_case.UpdateAuthProfileUseCase;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApiEntrypointLookupPort;
import com.mineza.gamma.module.aim.core.shared.port.CredentialEncryptor;
import com.mineza.gamma.module.aim.core.workflow.domain_service.LinearArazzoValidator;
import com.mineza.gamma.module.aim.core.workflow.domain_service.WorkflowArazzoDocumentReader;
import com.mineza.gamma.module.aim.core.workflow.domain_service.WorkflowAuthHeaderResolver;
import com.mineza.gamma.module.aim.core.workflow.port.repository.WorkflowToolRepository;
import com.mineza.gamma.module.aim.core.workflow.port.service_provider.WorkflowArazzoRunnerPort;
import com.mineza.gamma.module.aim.core.workflow.port.service_provider.WorkflowOpenApiSourcePort;
import com.mineza.gamma.module.aim.core.workflow.use_case.CreateWorkflowToolUseCase;
import com.mineza.gamma.module.aim.core.workflow.use_case.DeleteWorkflowToolUseCase;
import com.mineza.gamma.module.aim.core.workflow.use_case.ExecuteWorkflowToolUseCase;
import com.mineza.gamma.module.aim.core.workflow.use_case.GetWorkflowToolUseCase;
import com.mineza.gamma.module.aim.core.workflow.use_case.ListWorkflowToolsUseCase;
import com.mineza.gamma.module.aim.core.workflow.use_case.UpdateWorkflowToolUseCase;
import com.mineza.gamma.module.aim.core.workflow.use_case.ValidateWorkflowArazzoUseCase;
import com.mineza.gamma.module.aim.infra.crypto.DataEncryptorCredentialEncryptor;
import com.mineza.gamma.module.aim.infra.repository.authprofile.MongoAuthProfileRepository;
import com.mineza.gamma.module.aim.infra.repository.catalog.CatalogMongoTemplateFactory;
import com.mineza.gamma.module.aim.infra.repository.workflow.MongoWorkflowToolRepository;
import com.mineza.gamma.module.aim.infra.service_provider.tool.ApimApiOpenApiSpecLookup;
import com.mineza.gamma.module.aim.infra.service_provider.workflow.ApimWorkflowOpenApiSourceProvider;
import com.mineza.gamma.module.aim.infra.service_provider.workflow.ArazzoWasiWorkflowRunner;

import io.gravitee.common.util.DataEncryptor;

import java.time.Clock;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Configuration of the AIM auth-profile and workflow beans, backed by a dedicated
 * workflow MongoTemplate built on the management database factory.
 */
@Configuration
public class WorkflowConfiguration {

    /**
     * The management template is requested by qualifier and declared as MongoOperations, and the
     * cast requires that bean to really be a MongoTemplate; otherwise startup fails with a
     * ClassCastException. Reusing its database factory points this template at the same database,
     * while the template itself comes from CatalogMongoTemplateFactory.
     */
    @Bean
    public MongoTemplate workflowMongoTemplate(@Qualifier("managementMongoTemplate") MongoOperations sharedTemplate) {
        MongoDatabaseFactory databaseFactory = ((MongoTemplate) sharedTemplate).getMongoDatabaseFactory();
        return CatalogMongoTemplateFactory.create(databaseFactory);
    }

    /**
     * The qualifier selects the apiPropertiesEncryptor bean among DataEncryptor beans. The adapter
     * exposes it as the module's CredentialEncryptor port.
     */
    @Bean
    public CredentialEncryptor aimCredentialEncryptor(
            @Qualifier("apiPropertiesEncryptor") DataEncryptor dataEncryptor) {
        return new DataEncryptorCredentialEncryptor(dataEncryptor);
    }

    /**
     * The qualifier is needed because the context can hold more than one MongoTemplate. It binds
     * by bean name, which is the method name workflowMongoTemplate, so renaming that method means
     * updating this qualifier and the one below.
     */
    @Bean
    public AuthProfileRepository authProfileRepository(@Qualifier("workflowMongoTemplate") MongoTemplate mongoTemplate) {
        return new MongoAuthProfileRepository(mongoTemplate);
    }

    /**
     * Uses the same template as the auth profile repository, so both repositories share the
     * database behind the management factory.
     */
    @Bean
    public WorkflowToolRepository workflowToolRepository(@Qualifier("workflowMongoTemplate") MongoTemplate mongoTemplate) {
        return new MongoWorkflowToolRepository(mongoTemplate);
    }

    /**
     * A single instance, injected into both ValidateWorkflowArazzoUseCase and
     * ExecuteWorkflowToolUseCase, so standalone validation and execution use the same validator.
     */
    @Bean
    public LinearArazzoValidator linearArazzoValidator() {
        return new LinearArazzoValidator();
    }

    /**
     * Create and update are the only auth-profile use cases given the encryptor, ObjectMapper and
     * Clock. List, get and delete work from the repository alone.
     */
    @Bean
    public CreateAuthProfileUseCase createAuthProfileUseCase(
            AuthProfileRepository authProfileRepository,
            CredentialEncryptor aimCredentialEncryptor,
            ObjectMapper objectMapper,
            Clock clock) {
        return new CreateAuthProfileUseCase(authProfileRepository, aimCredentialEncryptor, objectMapper, clock);
    }

    @Bean
    public ListAuthProfilesUseCase listAuthProfilesUseCase(AuthProfileRepository authProfileRepository) {
        return new ListAuthProfilesUseCase(authProfileRepository);
    }

    @Bean
    public GetAuthProfileUseCase getAuthProfileUseCase(AuthProfileRepository authProfileRepository) {
        return new GetAuthProfileUseCase(authProfileRepository);
    }

    @Bean
    public UpdateAuthProfileUseCase updateAuthProfileUseCase(
            AuthProfileRepository authProfileRepository,
            CredentialEncryptor aimCredentialEncryptor,
            ObjectMapper objectMapper,
            Clock clock) {
        return new UpdateAuthProfileUseCase(authProfileRepository, aimCredentialEncryptor, objectMapper, clock);
    }

    /**
     * Deletion is the only auth-profile use case that also receives the workflow tool repository,
     * linking auth profiles to workflow tools.
     */
    @Bean
    public DeleteAuthProfileUseCase deleteAuthProfileUseCase(
            AuthProfileRepository authProfileRepository,
            WorkflowToolRepository workflowToolRepository) {
        return new DeleteAuthProfileUseCase(authProfileRepository, workflowToolRepository);
    }

    /**
     * Among workflow tool use cases, only create and update take the Clock; list, get and delete
     * take just the repository.
     */
    @Bean
    public CreateWorkflowToolUseCase createWorkflowToolUseCase(
            WorkflowToolRepository workflowToolRepository,
            Clock clock) {
        return new CreateWorkflowToolUseCase(workflowToolRepository, clock);
    }

    @Bean
    public ListWorkflowToolsUseCase listWorkflowToolsUseCase(WorkflowToolRepository workflowToolRepository) {
        return new ListWorkflowToolsUseCase(workflowToolRepository);
    }

    @Bean
    public GetWorkflowToolUseCase getWorkflowToolUseCase(WorkflowToolRepository workflowToolRepository) {
        return new GetWorkflowToolUseCase(workflowToolRepository);
    }

    @Bean
    public UpdateWorkflowToolUseCase updateWorkflowToolUseCase(
            WorkflowToolRepository workflowToolRepository,
            Clock clock) {
        return new UpdateWorkflowToolUseCase(workflowToolRepository, clock);
    }

    @Bean
    public DeleteWorkflowToolUseCase deleteWorkflowToolUseCase(WorkflowToolRepository workflowToolRepository) {
        return new DeleteWorkflowToolUseCase(workflowToolRepository);
    }

    /**
     * Validation needs only the shared validator and has no repository access.
     */
    @Bean
    public ValidateWorkflowArazzoUseCase validateWorkflowArazzoUseCase(LinearArazzoValidator linearArazzoValidator) {
        return new ValidateWorkflowArazzoUseCase(linearArazzoValidator);
    }

    /** Reads Arazzo workflow documents. */
    @Bean
    public WorkflowArazzoDocumentReader workflowArazzoDocumentReader() {
        return new WorkflowArazzoDocumentReader();
    }

    /** Resolves auth headers from profile credentials, using the credential encryptor. */
    @Bean
    public WorkflowAuthHeaderResolver workflowAuthHeaderResolver(
            CredentialEncryptor aimCredentialEncryptor,
            ObjectMapper objectMapper) {
        // The encryptor is the same aimCredentialEncryptor bean that auth-profile create and
        // update receive, so one encryptor handles credentials everywhere in this class.
        return new WorkflowAuthHeaderResolver(aimCredentialEncryptor, objectMapper);
    }

    /** Reuses the ApimApiOpenApiSpecLookup from the tool configuration. */
    @Bean
    public WorkflowOpenApiSourcePort workflowOpenApiSourcePort(
            ApimApiOpenApiSpecLookup apimApiOpenApiSpecLookup,
            ApiEntrypointLookupPort apiEntrypointLookupPort,
            ObjectMapper objectMapper) {
        // Besides the shared spec lookup, it needs ApiEntrypointLookupPort, a bean not declared in
        // this class, and the ObjectMapper.
        return new ApimWorkflowOpenApiSourceProvider(apimApiOpenApiSpecLookup, apiEntrypointLookupPort, objectMapper);
    }

    @Bean
    public WorkflowArazzoRunnerPort workflowArazzoRunnerPort(ObjectMapper objectMapper) {
        // The runner's only dependency is the ObjectMapper; it has no platform service or
        // repository.
        return new ArazzoWasiWorkflowRunner(objectMapper);
    }

    /**
     * The only bean here wired to both repositories. Its seven collaborators are passed by
     * position, so their order must match the ExecuteWorkflowToolUseCase constructor.
     */
    @Bean
    public ExecuteWorkflowToolUseCase executeWorkflowToolUseCase(
            WorkflowToolRepository workflowToolRepository,
            AuthProfileRepository authProfileRepository,
            WorkflowOpenApiSourcePort workflowOpenApiSourcePort,
            WorkflowArazzoRunnerPort workflowArazzoRunnerPort,
            LinearArazzoValidator linearArazzoValidator,
            WorkflowArazzoDocumentReader workflowArazzoDocumentReader,
            WorkflowAuthHeaderResolver workflowAuthHeaderResolver) {
        return new ExecuteWorkflowToolUseCase(
                workflowToolRepository,
                authProfileRepository,
                workflowOpenApiSourcePort,
                workflowArazzoRunnerPort,
                linearArazzoValidator,
                workflowArazzoDocumentReader,
                workflowAuthHeaderResolver);
    }
}
