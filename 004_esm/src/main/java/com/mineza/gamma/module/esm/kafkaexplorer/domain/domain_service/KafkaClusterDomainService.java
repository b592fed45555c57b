/*
 * Declares the read-only operations the Kafka explorer runs against a cluster, each given the
 * brokers and security already resolved for the target. Listing calls take a filter, a 0-based
 * page, a page size, and a sort key and order; they return one page with the total count.
 * tailMessages works in two steps: it opens the topic when called and streams only when the
 * returned Runnable runs.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.BrokerInfo;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.BrowseMessagesResult;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ConsumerGroupDetail;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ConsumerGroupsPage;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaClusterInfo;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaMessage;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ResolvedKafkaConnection;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.TopicDetail;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.TopicsPage;

import java.time.Duration;
import java.util.function.Consumer;

/** Reads a Kafka cluster. Pages are 0-based; failures are {@code KafkaExplorerException}s. */
public interface KafkaClusterDomainService {
    KafkaClusterInfo describeCluster(ResolvedKafkaConnection config);

    /**
     * nameFilter is a substring match on topic names. In the implementation an unknown or null
     * sortBy orders by name, and sortOrder desc reverses the order.
     */
    TopicsPage listTopics(ResolvedKafkaConnection config, String nameFilter, int page, int perPage, String sortBy, String sortOrder);

    TopicDetail describeTopic(ResolvedKafkaConnection config, String topicName);

    /**
     * A broker id the cluster does not list fails as NOT_FOUND.
     */
    BrokerInfo describeBroker(ResolvedKafkaConnection config, int brokerId);

    /**
     * topicFilter keeps only groups that have a committed or assigned topic matching it.
     */
    ConsumerGroupsPage listConsumerGroups(
        ResolvedKafkaConnection config,
        String nameFilter,
        String topicFilter,
        int page,
        int perPage,
        String sortBy,
        String sortOrder
    );

    /**
     * A group reported DEAD with no committed offsets fails as NOT_FOUND in the implementation.
     */
    ConsumerGroupDetail describeConsumerGroup(ResolvedKafkaConnection config, String groupId);

    /** {@code offsetMode}: NEWEST, OLDEST, TIMESTAMP (offsetValue = epoch millis) or SPECIFIC (offsetValue = offset). */
    BrowseMessagesResult browseMessages(
        ResolvedKafkaConnection config,
        String topicName,
        Integer partition,
        String offsetMode,
        Long offsetValue,
        String keyFilter,
        String valueFilter,
        int limit
    );

    /**
     * Opens the topic at its end now and returns the tail, which hands each message written from then on to
     * {@code sink}, until {@code limit} messages have been handed or {@code duration} has passed.
     */
    Runnable tailMessages(
        ResolvedKafkaConnection config,
        String topicName,
        Integer partition,
        String keyFilter,
        String valueFilter,
        int limit,
        Duration duration,
        Consumer<KafkaMessage> sink
    );
}
