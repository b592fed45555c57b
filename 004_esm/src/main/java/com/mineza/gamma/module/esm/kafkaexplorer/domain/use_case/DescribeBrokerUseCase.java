/*
 * Describes one broker of a cluster. The target is resolved into a ResolvedKafkaConnection, which
 * is passed with the broker id to KafkaClusterDomainService.describeBroker. The BrokerInfo it
 * returns is wrapped in Output.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaClusterDomainService;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaExplorerConnectionResolver;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.BrokerInfo;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ResolvedKafkaConnection;

public class DescribeBrokerUseCase {

    private final KafkaExplorerConnectionResolver resolver;
    private final KafkaClusterDomainService kafkaClusterDomainService;

    public DescribeBrokerUseCase(
        KafkaExplorerConnectionResolver resolver,
        KafkaClusterDomainService kafkaClusterDomainService
    ) {
        this.resolver = resolver;
        this.kafkaClusterDomainService = kafkaClusterDomainService;
    }

    public Output execute(Input input) {
        // The resolver runs first because describeBroker needs the resolved connection; if resolve
        // throws, the cluster is never contacted.
        ResolvedKafkaConnection config = resolver.resolve(input.target());
        BrokerInfo brokerInfo = kafkaClusterDomainService.describeBroker(config, input.brokerId());
        return new Output(brokerInfo);
    }

    /**
     * brokerId is a primitive int, so a broker id is always supplied.
     */
    public record Input(KafkaExplorerConnectionResolver.Input target, int brokerId) {}

    public record Output(BrokerInfo brokerInfo) {}
}
