/*
 * Checks a connection definition that is not stored. The target and security are validated first,
 * then resolveInline builds a ResolvedKafkaConnection from them together with environmentId and
 * organizationId. describeCluster is then called with that connection, so a returned Output shows
 * the cluster could be described with these settings. No CRUD service is held by this class, so
 * nothing is saved here.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaClusterDomainService;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaExplorerConnectionResolver;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ConnectionTarget;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaClusterInfo;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ResolvedKafkaConnection;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.ConnectionSecurity;

/**
 * Validates an inline connection definition (target + security) and describes the Kafka cluster with it,
 * without persisting anything.
 */
public class TestKafkaExplorerConnectionUseCase {

    private final KafkaExplorerConnectionResolver resolver;
    private final KafkaClusterDomainService kafkaClusterDomainService;

    public TestKafkaExplorerConnectionUseCase(
        KafkaExplorerConnectionResolver resolver,
        KafkaClusterDomainService kafkaClusterDomainService
    ) {
        this.resolver = resolver;
        this.kafkaClusterDomainService = kafkaClusterDomainService;
    }

    public Output execute(Input input) {
        // Validation precedes resolveInline and describeCluster, so a malformed definition fails
        // before either is called; security is validated with the target's
        // overlayFullyReplacesSecurity flag, the same rule the create path applies.
        ConnectionTarget.validate(input.target());
        ConnectionSecurity.validate(input.security(), input.target().overlayFullyReplacesSecurity());
        ResolvedKafkaConnection config = resolver.resolveInline(
            new KafkaExplorerConnectionResolver.InlineInput(
                input.target(),
                input.security(),
                input.environmentId(),
                input.organizationId()
            )
        );
        // Any failure to reach or describe the cluster propagates from describeCluster; success is
        // signalled only by the returned KafkaClusterInfo.
        KafkaClusterInfo clusterInfo = kafkaClusterDomainService.describeCluster(config);
        return new Output(clusterInfo);
    }

    public record Input(ConnectionTarget target, ConnectionSecurity security, String environmentId, String organizationId) {}

    public record Output(KafkaClusterInfo clusterInfo) {}
}
