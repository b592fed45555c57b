/*
 * Converts the domain read models of Kafka inspection (cluster, brokers, topics, consumer groups
 * and browsed messages) into REST DTOs. Many DTOs share their simple names with domain types, so
 * the domain side is written with fully qualified names. The overloaded map methods call one
 * another to convert nested structures, and mapList applies an element mapper to each list.
 * pagination builds the page metadata for the two paged listings. Null nested lists and null node
 * references stay null rather than becoming empty or failing.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.mapper;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.BrokerInfo;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.BrowseMessagesResult;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ConsumerGroup;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ConsumerGroupDetail;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ConsumerGroupsPage;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaClusterInfo;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.TopicConfigEntry;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.TopicDetail;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.TopicPartitionDetail;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.TopicsPage;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.BrokerDetail;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.BrokerLogDirEntry;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.BrowseMessagesResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.ConsumerGroupMember;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.ConsumerGroupOffset;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.ConsumerGroupSummary;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.DescribeBrokerResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.DescribeClusterResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.DescribeConsumerGroupResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.DescribeTopicResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.KafkaHeader;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.KafkaMessage;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.KafkaNode;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.KafkaTopic;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.ListConsumerGroupsResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.ListTopicsResponse;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.MemberAssignment;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.Pagination;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.TopicConfig;
import com.mineza.gamma.module.esm.kafkaexplorer.rest.dto.TopicPartition;

import java.util.List;
import java.util.function.Function;

@SuppressWarnings("java:S1448")
public final class KafkaExplorerDtoMapper {

    private KafkaExplorerDtoMapper() {
    }

    /**
     * The controller goes through the null-safe node overload, so a cluster reported without a
     * controller maps to a null controller. A null nodes list stays null.
     */
    public static DescribeClusterResponse map(final KafkaClusterInfo clusterInfo) {
        return new DescribeClusterResponse(
                clusterInfo.clusterId(),
                map(clusterInfo.controller()),
                mapList(clusterInfo.nodes(), KafkaExplorerDtoMapper::map),
                clusterInfo.totalTopics(),
                clusterInfo.totalPartitions()
        );
    }

    /**
     * This is the only single-object mapper here that accepts null, and leader, controller and
     * coordinator fields rely on that. The other mappers read fields directly, so they expect a
     * non-null argument.
     */
    public static KafkaNode map(final com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaNode node) {
        return node == null ? null : new KafkaNode(node.id(), node.host(), node.port());
    }

    public static BrokerDetail map(final com.mineza.gamma.module.esm.kafkaexplorer.domain.model.BrokerDetail broker) {
        return new BrokerDetail(
                broker.id(),
                broker.host(),
                broker.port(),
                broker.rack(),
                broker.leaderPartitions(),
                broker.replicaPartitions(),
                broker.logDirSize()
        );
    }

    /**
     * topicsPage.data() must not be null. mapList would pass null through, but size() is also
     * called on it for the page item count.
     */
    public static ListTopicsResponse map(final TopicsPage topicsPage, final int page, final int perPage) {
        return new ListTopicsResponse(
                mapList(topicsPage.data(), KafkaExplorerDtoMapper::map),
                pagination(topicsPage.totalCount(), topicsPage.data().size(), page, perPage)
        );
    }

    public static KafkaTopic map(final com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaTopic topic) {
        return new KafkaTopic(
                topic.name(),
                topic.partitionCount(),
                topic.replicationFactor(),
                topic.underReplicatedCount(),
                topic.internal(),
                topic.size(),
                topic.messageCount()
        );
    }

    /**
     * Partitions and configs are each converted element by element. Each element goes to the
     * overload that matches its domain type.
     */
    public static DescribeTopicResponse map(final TopicDetail topicDetail) {
        return new DescribeTopicResponse(
                topicDetail.name(),
                topicDetail.internal(),
                mapList(topicDetail.partitions(), KafkaExplorerDtoMapper::map),
                mapList(topicDetail.configs(), KafkaExplorerDtoMapper::map)
        );
    }

    /**
     * The leader may be null and then maps to null. The replicas, in-sync (isr) and offline lists
     * are converted node by node and keep their order.
     */
    public static TopicPartition map(final TopicPartitionDetail partition) {
        return new TopicPartition(
                partition.id(),
                map(partition.leader()),
                mapList(partition.replicas(), KafkaExplorerDtoMapper::map),
                mapList(partition.isr(), KafkaExplorerDtoMapper::map),
                mapList(partition.offline(), KafkaExplorerDtoMapper::map)
        );
    }

    public static TopicConfig map(final TopicConfigEntry config) {
        return new TopicConfig(
                config.name(),
                config.value(),
                config.source(),
                config.readOnly(),
                config.sensitive()
        );
    }

    /**
     * Log directory entries and configs each go through the overload that matches their element
     * type. A null list for either stays null.
     */
    public static DescribeBrokerResponse map(final BrokerInfo brokerInfo) {
        return new DescribeBrokerResponse(
                brokerInfo.id(),
                brokerInfo.host(),
                brokerInfo.port(),
                brokerInfo.rack(),
                brokerInfo.isController(),
                brokerInfo.leaderPartitions(),
                brokerInfo.replicaPartitions(),
                brokerInfo.logDirSize(),
                mapList(brokerInfo.logDirEntries(), KafkaExplorerDtoMapper::map),
                mapList(brokerInfo.configs(), KafkaExplorerDtoMapper::map)
        );
    }

    /**
     * The topic and partition values are passed through as given, without conversion.
     */
    public static BrokerLogDirEntry map(final com.mineza.gamma.module.esm.kafkaexplorer.domain.model.BrokerLogDirEntry entry) {
        return new BrokerLogDirEntry(
                entry.path(),
                entry.error(),
                entry.topics(),
                entry.partitions(),
                entry.size()
        );
    }

    /**
     * This follows the same paging scheme as the topic listing. data() must not be null, because
     * its size feeds the pagination.
     */
    public static ListConsumerGroupsResponse map(final ConsumerGroupsPage consumerGroupsPage, final int page, final int perPage) {
        return new ListConsumerGroupsResponse(
                mapList(consumerGroupsPage.data(), KafkaExplorerDtoMapper::map),
                pagination(consumerGroupsPage.totalCount(), consumerGroupsPage.data().size(), page, perPage)
        );
    }

    /**
     * The coordinator is mapped null-safely, so a group without a known coordinator yields null.
     */
    public static ConsumerGroupSummary map(final ConsumerGroup consumerGroup) {
        return new ConsumerGroupSummary(
                consumerGroup.groupId(),
                consumerGroup.state(),
                consumerGroup.membersCount(),
                consumerGroup.totalLag(),
                consumerGroup.numTopics(),
                map(consumerGroup.coordinator())
        );
    }

    /**
     * Members and offsets each go through their own overload. Each member's assignments are
     * converted in turn.
     */
    public static DescribeConsumerGroupResponse map(final ConsumerGroupDetail consumerGroupDetail) {
        return new DescribeConsumerGroupResponse(
                consumerGroupDetail.groupId(),
                consumerGroupDetail.state(),
                map(consumerGroupDetail.coordinator()),
                consumerGroupDetail.partitionAssignor(),
                mapList(consumerGroupDetail.members(), KafkaExplorerDtoMapper::map),
                mapList(consumerGroupDetail.offsets(), KafkaExplorerDtoMapper::map)
        );
    }

    public static ConsumerGroupMember map(final com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ConsumerGroupMember member) {
        return new ConsumerGroupMember(
                member.memberId(),
                member.clientId(),
                member.host(),
                mapList(member.assignments(), KafkaExplorerDtoMapper::map)
        );
    }

    /**
     * The partition values are passed on as the domain object holds them.
     */
    public static MemberAssignment map(final com.mineza.gamma.module.esm.kafkaexplorer.domain.model.MemberAssignment assignment) {
        return new MemberAssignment(assignment.topicName(), assignment.partitions());
    }

    public static ConsumerGroupOffset map(final com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ConsumerGroupOffset offset) {
        return new ConsumerGroupOffset(
                offset.topic(),
                offset.partition(),
                offset.committedOffset(),
                offset.endOffset(),
                offset.lag()
        );
    }

    /**
     * totalFetched is taken from the domain result, not recounted from the mapped messages.
     */
    public static BrowseMessagesResponse map(final BrowseMessagesResult result) {
        return new BrowseMessagesResponse(mapList(result.messages(), KafkaExplorerDtoMapper::map), result.totalFetched());
    }

    /**
     * Key and value are copied unchanged. Headers are converted one by one, and a null header list
     * stays null.
     */
    public static KafkaMessage map(final com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaMessage message) {
        return new KafkaMessage(
                message.partition(),
                message.offset(),
                message.timestamp(),
                message.key(),
                message.value(),
                mapList(message.headers(), KafkaExplorerDtoMapper::map)
        );
    }

    public static KafkaHeader map(final com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaHeader header) {
        return new KafkaHeader(header.key(), header.value());
    }

    /**
     * The total page count is the ceiling of totalCount / perPage. For example, 101 items at 25
     * per page gives 4.04, which becomes 5. pageItemsCount is the size of the current page, not of
     * the whole result.
     */
    private static Pagination pagination(final long totalCount, final int pageItemsCount, final int page, final int perPage) {
        return new Pagination(page, perPage, (int) Math.ceil((double) totalCount / perPage), pageItemsCount, totalCount);
    }

    /**
     * A null source gives null, not an empty list. Otherwise the result keeps the source order and
     * comes from Stream.toList, so it cannot be modified.
     */
    private static <S, T> List<T> mapList(final List<S> source, final Function<S, T> mapper) {
        return source == null ? null : source.stream().map(mapper).toList();
    }
}
