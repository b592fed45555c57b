/*
 * Resolves the named target to brokers and security, then asks the cluster service to open the
 * topic at its end, and returns the tail as a Runnable. The caller runs that Runnable, possibly
 * later and on another thread, to push matching messages into the sink. The tail stops when the
 * limit or the duration is reached.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.use_case;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaClusterDomainService;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaExplorerConnectionResolver;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaMessage;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ResolvedKafkaConnection;

import java.time.Duration;
import java.util.function.Consumer;

/**
 * Resolves the target to a connection, then hands the messages written to a topic from now on to the sink, for a
 * bounded count and time.
 */
public class TailMessagesUseCase {

    private final KafkaExplorerConnectionResolver resolver;
    private final KafkaClusterDomainService kafkaClusterDomainService;

    public TailMessagesUseCase(KafkaExplorerConnectionResolver resolver, KafkaClusterDomainService kafkaClusterDomainService) {
        this.resolver = resolver;
        this.kafkaClusterDomainService = kafkaClusterDomainService;
    }

    /** Resolves and opens the topic first (so a bad target, topic or partition fails before anything is streamed); returns the tail. */
    public Runnable prepare(Input input) {
        // Resolution failures propagate from here, before the cluster is touched.
        ResolvedKafkaConnection config = resolver.resolve(input.target());
        return kafkaClusterDomainService.tailMessages(
            config,
            input.topicName(),
            input.partition(),
            input.keyFilter(),
            input.valueFilter(),
            input.limit(),
            input.duration(),
            input.sink()
        );
    }

    /**
     * limit and duration both bound the tail, and whichever is reached first ends it; the sink is
     * called on the thread that runs the Runnable.
     */
    public record Input(
        KafkaExplorerConnectionResolver.Input target,
        String topicName,
        Integer partition,
        String keyFilter,
        String valueFilter,
        int limit,
        Duration duration,
        Consumer<KafkaMessage> sink
    ) {}
}
