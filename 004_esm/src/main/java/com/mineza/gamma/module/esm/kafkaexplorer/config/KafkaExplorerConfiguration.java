/*
 * Wires the Kafka explorer. It caps the Kafka client log levels and builds one
 * KafkaClusterDomainService and one connection resolver. Nine cluster-facing use cases all receive
 * that same resolver and cluster service. The five connection CRUD use cases receive only the
 * KafkaExplorerConnectionCrudService, which is not built here and must come from another
 * configuration, for example the JDBC-backed one imported by the persistence selector. Every bean
 * name carries an esm prefix.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaClusterDomainService;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaExplorerConnectionCrudService;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaExplorerConnectionResolver;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.BrowseMessagesUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.CreateKafkaExplorerConnectionUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.DeleteKafkaExplorerConnectionUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.DescribeBrokerUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.DescribeConsumerGroupUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.DescribeKafkaClusterUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.DescribeTopicUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.GetKafkaExplorerConnectionUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.ListConsumerGroupsUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.ListKafkaExplorerConnectionsUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.ListTopicsUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.TailMessagesUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.TestKafkaExplorerConnectionUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case.UpdateKafkaExplorerConnectionUseCase;
import com.mineza.gamma.module.esm.kafkaexplorer.infra.domain_service.KafkaClusterDomainServiceImpl;
import com.mineza.gamma.module.esm.kafkaexplorer.infra.domain_service.KafkaExplorerConnectionResolverImpl;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.api.domain_service.ApiExposedEntrypointDomainService;
import io.gravitee.apim.core.api_key.query_service.ApiKeyQueryService;
import io.gravitee.apim.core.cluster.crud_service.ClusterCrudService;
import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.apim.core.subscription.crud_service.SubscriptionCrudService;
import io.gravitee.rest.api.service.PermissionService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class KafkaExplorerConfiguration {

    /**
     * Exposed as a bean so that its constructor adjusts the Kafka client loggers once, while the
     * context starts. kafka.explorer.clientLogLevel defaults to ERROR, and an unparseable value
     * also ends at ERROR.
     */
    @Bean
    KafkaClientLogLevels esmKafkaClientLogLevels(@Value("${kafka.explorer.clientLogLevel:ERROR}") final String clientLogLevel) {
        return new KafkaClientLogLevels(clientLogLevel);
    }

    /**
     * kafka.timeout.seconds (default 5) and kafka.timeout.delay.seconds (default 2) are read as
     * long seconds and passed unchanged to the implementation.
     */
    @Bean
    KafkaClusterDomainService esmKafkaClusterDomainService(
        @Value("${kafka.timeout.seconds:5}") final long timeoutSeconds,
        @Value("${kafka.timeout.delay.seconds:2}") final long delaySeconds
    ) {
        return new KafkaClusterDomainServiceImpl(timeoutSeconds, delaySeconds);
    }

    /**
     * Apart from the ESM connection store and the shared ObjectMapper, every collaborator here is
     * an APIM core service injected by type, so each of them must already exist as a bean in the
     * context.
     */
    @Bean
    KafkaExplorerConnectionResolver esmKafkaExplorerConnectionResolver(
        ClusterCrudService clusterCrudService,
        KafkaExplorerConnectionCrudService connectionCrudService,
        ApiCrudService apiCrudService,
        PlanCrudService planCrudService,
        SubscriptionCrudService subscriptionCrudService,
        ApiKeyQueryService apiKeyQueryService,
        ApiExposedEntrypointDomainService apiExposedEntrypointDomainService,
        PermissionService permissionService,
        ObjectMapper objectMapper
    ) {
        return new KafkaExplorerConnectionResolverImpl(
            clusterCrudService,
            connectionCrudService,
            apiCrudService,
            planCrudService,
            subscriptionCrudService,
            apiKeyQueryService,
            apiExposedEntrypointDomainService,
            permissionService,
            objectMapper
        );
    }

    /**
     * The cluster-facing use cases from here on share the single resolver and cluster service
     * beans, so the timeout settings above reach all of them through that one service.
     */
    @Bean
    DescribeKafkaClusterUseCase esmDescribeKafkaClusterUseCase(
        KafkaExplorerConnectionResolver resolver,
        KafkaClusterDomainService kafkaClusterDomainService
    ) {
        return new DescribeKafkaClusterUseCase(resolver, kafkaClusterDomainService);
    }

    @Bean
    ListTopicsUseCase esmListTopicsUseCase(
        KafkaExplorerConnectionResolver resolver,
        KafkaClusterDomainService kafkaClusterDomainService
    ) {
        return new ListTopicsUseCase(resolver, kafkaClusterDomainService);
    }

    @Bean
    DescribeTopicUseCase esmDescribeTopicUseCase(
        KafkaExplorerConnectionResolver resolver,
        KafkaClusterDomainService kafkaClusterDomainService
    ) {
        return new DescribeTopicUseCase(resolver, kafkaClusterDomainService);
    }

    @Bean
    DescribeBrokerUseCase esmDescribeBrokerUseCase(
        KafkaExplorerConnectionResolver resolver,
        KafkaClusterDomainService kafkaClusterDomainService
    ) {
        return new DescribeBrokerUseCase(resolver, kafkaClusterDomainService);
    }

    @Bean
    ListConsumerGroupsUseCase esmListConsumerGroupsUseCase(
        KafkaExplorerConnectionResolver resolver,
        KafkaClusterDomainService kafkaClusterDomainService
    ) {
        return new ListConsumerGroupsUseCase(resolver, kafkaClusterDomainService);
    }

    @Bean
    DescribeConsumerGroupUseCase esmDescribeConsumerGroupUseCase(
        KafkaExplorerConnectionResolver resolver,
        KafkaClusterDomainService kafkaClusterDomainService
    ) {
        return new DescribeConsumerGroupUseCase(resolver, kafkaClusterDomainService);
    }

    /**
     * Browsing and tailing get exactly the same two collaborators as the describe and list use
     * cases; this configuration does not distinguish one-shot reads from continuous ones.
     */
    @Bean
    BrowseMessagesUseCase esmBrowseMessagesUseCase(
        KafkaExplorerConnectionResolver resolver,
        KafkaClusterDomainService kafkaClusterDomainService
    ) {
        return new BrowseMessagesUseCase(resolver, kafkaClusterDomainService);
    }

    @Bean
    TailMessagesUseCase esmTailMessagesUseCase(KafkaExplorerConnectionResolver resolver, KafkaClusterDomainService kafkaClusterDomainService) {
        return new TailMessagesUseCase(resolver, kafkaClusterDomainService);
    }

    /**
     * Connection management needs no cluster access, so these use cases take only the crud
     * service. Under the JDBC backend that bean is esmKafkaExplorerConnectionCrudService from
     * KafkaExplorerConnectionJdbcConfiguration.
     */
    @Bean
    CreateKafkaExplorerConnectionUseCase esmCreateKafkaExplorerConnectionUseCase(KafkaExplorerConnectionCrudService crudService) {
        return new CreateKafkaExplorerConnectionUseCase(crudService);
    }

    @Bean
    GetKafkaExplorerConnectionUseCase esmGetKafkaExplorerConnectionUseCase(KafkaExplorerConnectionCrudService crudService) {
        return new GetKafkaExplorerConnectionUseCase(crudService);
    }

    @Bean
    ListKafkaExplorerConnectionsUseCase esmListKafkaExplorerConnectionsUseCase(KafkaExplorerConnectionCrudService crudService) {
        return new ListKafkaExplorerConnectionsUseCase(crudService);
    }

    @Bean
    UpdateKafkaExplorerConnectionUseCase esmUpdateKafkaExplorerConnectionUseCase(KafkaExplorerConnectionCrudService crudService) {
        return new UpdateKafkaExplorerConnectionUseCase(crudService);
    }

    @Bean
    DeleteKafkaExplorerConnectionUseCase esmDeleteKafkaExplorerConnectionUseCase(KafkaExplorerConnectionCrudService crudService) {
        return new DeleteKafkaExplorerConnectionUseCase(crudService);
    }

    /**
     * Testing a connection goes through the resolver and the cluster service like the read use
     * cases, not through the crud service.
     */
    @Bean
    TestKafkaExplorerConnectionUseCase esmTestKafkaExplorerConnectionUseCase(
        KafkaExplorerConnectionResolver resolver,
        KafkaClusterDomainService kafkaClusterDomainService
    ) {
        return new TestKafkaExplorerConnectionUseCase(resolver, kafkaClusterDomainService);
    }
}
