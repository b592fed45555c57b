/*
 * Implements the cluster reads with the Kafka admin client for metadata, offsets and configs, and
 * a byte-array consumer without a group id for messages. Admin calls go through withAdmin, which
 * builds a client from clientProperties, runs the action and closes the client; get awaits every
 * admin future with the same timeout. All failures pass through failure, which leaves a
 * KafkaExplorerException as it is and maps known Kafka exceptions to a TechnicalCode. tailMessages
 * alone splits its work: it opens and positions its consumer at once, then hands that consumer to
 * the Runnable it returns.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.infra.domain_service;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaClusterDomainService;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.exception.KafkaExplorerException;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.exception.TechnicalCode;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.BrokerDetail;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.BrokerInfo;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.BrokerLogDirEntry;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.BrowseMessagesResult;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ConsumerGroup;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ConsumerGroupDetail;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ConsumerGroupMember;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ConsumerGroupOffset;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ConsumerGroupsPage;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaClusterInfo;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaHeader;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaMessage;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaNode;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.KafkaTopic;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.MemberAssignment;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ResolvedKafkaConnection;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.TopicConfigEntry;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.TopicDetail;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.TopicPartitionDetail;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.TopicsPage;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.ConnectionSecurity;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.NoneMechanism;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.OauthbearerMechanism;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.OauthbearerTokenMechanism;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.PlainMechanism;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.ScramMechanism;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.UnsupportedMechanism;

import io.gravitee.plugin.configurations.ssl.SslOptions;
import io.gravitee.plugin.configurations.ssl.SslStore;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.ConsumerGroupListing;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.apache.kafka.clients.admin.ListConsumerGroupOffsetsSpec;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.admin.LogDirDescription;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.config.SslConfigs;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.GroupIdNotFoundException;
import org.apache.kafka.common.errors.InvalidTopicException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;

/**
 * Reads a Kafka cluster with the Kafka admin client and a group-less consumer, connecting with the brokers and
 * security of the resolved connection. Every call opens its own client and closes it.
 */
public class KafkaClusterDomainServiceImpl implements KafkaClusterDomainService {

    /**
     * Seconds. Also converted into the clients' request and API timeouts, and used as the overall
     * deadline of a browse.
     */
    private final long timeoutSeconds;
    /**
     * Seconds per consumer poll in browseMessages; tailMessages caps its own poll at 500 ms.
     */
    private final long delaySeconds;

    /** {@code timeoutSeconds} bounds each call to the cluster; {@code delaySeconds} bounds one consumer poll. */
    public KafkaClusterDomainServiceImpl(long timeoutSeconds, long delaySeconds) {
        this.timeoutSeconds = timeoutSeconds;
        this.delaySeconds = delaySeconds;
    }

    @Override
    public KafkaClusterInfo describeCluster(ResolvedKafkaConnection config) {
        return withAdmin(config, admin -> {
            // One describeCluster result serves the nodes, the controller and the cluster id.
            DescribeClusterResult cluster = admin.describeCluster();
            Collection<Node> nodes = get(cluster.nodes());
            Node controller = get(cluster.controller());
            // Every topic is described, internal ones included, so the leader and replica counts
            // per broker cover every partition.
            Map<String, TopicDescription> topics = describeAllTopics(admin);
            // Empty when the cluster refuses log dirs; sizes.get then gives each broker a null
            // logDirSize.
            Map<Integer, Long> sizes = logDirSizes(admin, nodes);
            List<BrokerDetail> brokers = nodes
                .stream()
                .sorted(Comparator.comparingInt(Node::id))
                .map(node ->
                    new BrokerDetail(
                        node.id(),
                        node.host(),
                        node.port(),
                        node.rack(),
                        leaderCount(topics.values(), node.id()),
                        replicaCount(topics.values(), node.id()),
                        sizes.get(node.id())
                    )
                )
                .toList();
            // Total partitions across all topics; e.g. topics of 3 and 6 partitions give 9.
            int partitions = topics.values().stream().mapToInt(t -> t.partitions().size()).sum();
            return new KafkaClusterInfo(get(cluster.clusterId()), node(controller), brokers, topics.size(), partitions);
        });
    }

    @Override
    public TopicsPage listTopics(ResolvedKafkaConnection config, String nameFilter, int page, int perPage, String sortBy, String sortOrder) {
        return withAdmin(config, admin -> {
            // Names are filtered before describing, so only matching topics are fetched in detail.
            Set<String> names = get(admin.listTopics(new ListTopicsOptions().listInternal(true)).names())
                .stream()
                .filter(name -> matches(name, nameFilter))
                .collect(Collectors.toSet());
            // describeTopics is skipped for an empty set, which gives an empty page with a total
            // of 0.
            Collection<TopicDescription> topics = names.isEmpty() ? List.of() : get(admin.describeTopics(names).allTopicNames()).values();
            // Sizes come from the log dirs of every live broker. When log dirs are refused the map
            // is empty and every size is null.
            Map<TopicPartition, Long> sizes = partitionSizes(admin, get(admin.describeCluster().nodes()));
            // One earliest and one latest offset request cover all the matched partitions.
            Map<TopicPartition, Long> counts = messageCounts(admin, topics);
            List<KafkaTopic> all = topics.stream().map(topic -> topic(topic, sizes, counts)).toList();
            // Sort keys accept short aliases, e.g. partitions for partitionCount; a null or
            // unknown key sorts by name. Null sizes and counts come first in ascending order and
            // last once page reverses it.
            Comparator<KafkaTopic> order = switch (sortBy == null ? "name" : sortBy) {
                case "partitionCount", "partitions" -> Comparator.comparingInt(KafkaTopic::partitionCount);
                case "size" -> Comparator.comparing(KafkaTopic::size, Comparator.nullsFirst(Comparator.naturalOrder()));
                case "messageCount", "messages" -> Comparator.comparing(KafkaTopic::messageCount, Comparator.nullsFirst(Comparator.naturalOrder()));
                default -> Comparator.comparing(KafkaTopic::name);
            };
            // The total is the number of matched topics before paging.
            return new TopicsPage(page(all, order, sortOrder, page, perPage), all.size(), page, perPage);
        });
    }

    @Override
    public TopicDetail describeTopic(ResolvedKafkaConnection config, String topicName) {
        return withAdmin(config, admin -> {
            // An unknown topic fails its future, which failure maps to NOT_FOUND.
            TopicDescription topic = get(admin.describeTopics(List.of(topicName)).allTopicNames()).get(topicName);
            // Ids of the brokers currently in the cluster; a replica whose broker is not in this
            // set is listed as offline.
            Set<Integer> live = get(admin.describeCluster().nodes()).stream().map(Node::id).collect(Collectors.toSet());
            List<TopicPartitionDetail> partitions = topic
                .partitions()
                .stream()
                .map(p ->
                    new TopicPartitionDetail(
                        p.partition(),
                        node(p.leader()),
                        p.replicas().stream().map(this::node).toList(),
                        p.isr().stream().map(this::node).toList(),
                        p.replicas().stream().filter(r -> !live.contains(r.id())).map(this::node).toList()
                    )
                )
                .toList();
            // Topic configs come from describeConfigs, sorted by name.
            return new TopicDetail(topic.name(), topic.isInternal(), partitions, configs(admin, new ConfigResource(ConfigResource.Type.TOPIC, topicName)));
        });
    }

    @Override
    public BrokerInfo describeBroker(ResolvedKafkaConnection config, int brokerId) {
        return withAdmin(config, admin -> {
            DescribeClusterResult cluster = admin.describeCluster();
            // Fails as NOT_FOUND when no listed broker has the id; withAdmin passes that exception
            // through unchanged.
            Node node = get(cluster.nodes())
                .stream()
                .filter(n -> n.id() == brokerId)
                .findFirst()
                .orElseThrow(() -> new KafkaExplorerException("Broker [" + brokerId + "] not found", TechnicalCode.NOT_FOUND));
            Node controller = get(cluster.controller());
            Collection<TopicDescription> topics = describeAllTopics(admin).values();
            // Only this broker's log dirs are requested; a broker absent from the answer yields an
            // empty map.
            Map<String, LogDirDescription> dirs = get(admin.describeLogDirs(List.of(brokerId)).allDescriptions()).getOrDefault(brokerId, Map.of());
            // TreeMap orders the directories by path. Per directory, topics counts distinct topic
            // names, partitions counts replicas and size sums their bytes; e.g. replicas of t-0,
            // t-1 and u-0 give 2 topics and 3 partitions.
            List<BrokerLogDirEntry> entries = new TreeMap<>(dirs)
                .entrySet()
                .stream()
                .map(e ->
                    new BrokerLogDirEntry(
                        e.getKey(),
                        e.getValue().error() == null ? null : e.getValue().error().getClass().getSimpleName(),
                        (int) e.getValue().replicaInfos().keySet().stream().map(TopicPartition::topic).distinct().count(),
                        e.getValue().replicaInfos().size(),
                        e.getValue().replicaInfos().values().stream().mapToLong(r -> r.size()).sum()
                    )
                )
                .toList();
            // isController allows for a null controller. logDirSize is null when no directory was
            // reported, and otherwise the sum of the entries.
            return new BrokerInfo(
                node.id(),
                node.host(),
                node.port(),
                node.rack(),
                controller != null && controller.id() == brokerId,
                leaderCount(topics, brokerId),
                replicaCount(topics, brokerId),
                dirs.isEmpty() ? null : entries.stream().mapToLong(BrokerLogDirEntry::size).sum(),
                entries,
                configs(admin, new ConfigResource(ConfigResource.Type.BROKER, String.valueOf(brokerId)))
            );
        });
    }

    @Override
    public ConsumerGroupsPage listConsumerGroups(
        ResolvedKafkaConnection config,
        String nameFilter,
        String topicFilter,
        int page,
        int perPage,
        String sortBy,
        String sortOrder
    ) {
        return withAdmin(config, admin -> {
            // Groups are filtered by name first, so only matching ones are described and have
            // their offsets listed.
            List<String> ids = get(admin.listConsumerGroups().all())
                .stream()
                .map(ConsumerGroupListing::groupId)
                .filter(id -> matches(id, nameFilter))
                .toList();
            // Returning early avoids admin calls with an empty id list.
            if (ids.isEmpty()) {
                return new ConsumerGroupsPage(List.of(), 0, page, perPage);
            }
            Map<String, ConsumerGroupDescription> descriptions = get(admin.describeConsumerGroups(ids).all());
            // Committed offsets of all groups come in one request, then end offsets for the union
            // of their partitions in one more.
            Map<String, Map<TopicPartition, OffsetAndMetadata>> committed = committedOffsets(admin, ids);
            Map<TopicPartition, Long> ends = endOffsets(admin, committed.values().stream().flatMap(m -> m.keySet().stream()).collect(Collectors.toSet()));
            List<ConsumerGroup> all = new ArrayList<>();
            for (String id : ids) {
                ConsumerGroupDescription group = descriptions.get(id);
                Map<TopicPartition, OffsetAndMetadata> offsets = committed.getOrDefault(id, Map.of());
                // A group's topics are the union of its committed topics and its members' assigned
                // topics, so a group with members but no commits still counts its topics.
                Set<String> topics = new HashSet<>();
                offsets.keySet().forEach(tp -> topics.add(tp.topic()));
                group.members().forEach(m -> m.assignment().topicPartitions().forEach(tp -> topics.add(tp.topic())));
                // With a non-blank topic filter, a group is dropped unless one of its topics
                // contains the filter text; dropped groups are left out of the total.
                if (topicFilter != null && !topicFilter.isBlank() && topics.stream().noneMatch(t -> matches(t, topicFilter))) {
                    continue;
                }
                // Lag is summed over committed partitions; e.g. ends 120 and 50 with commits 100
                // and 50 give 20 + 0 = 20.
                long lag = offsets.entrySet().stream().mapToLong(e -> lag(e.getValue(), ends.get(e.getKey()))).sum();
                all.add(new ConsumerGroup(id, state(group), group.members().size(), lag, topics.size(), node(group.coordinator())));
            }
            // A null or unknown sortBy sorts by group id; lag and members are accepted as short
            // aliases.
            Comparator<ConsumerGroup> order = switch (sortBy == null ? "name" : sortBy) {
                case "state" -> Comparator.comparing(ConsumerGroup::state);
                case "membersCount", "members" -> Comparator.comparingInt(ConsumerGroup::membersCount);
                case "totalLag", "lag" -> Comparator.comparingLong(ConsumerGroup::totalLag);
                default -> Comparator.comparing(ConsumerGroup::groupId);
            };
            // The total counts the groups left after both filters, before paging.
            return new ConsumerGroupsPage(page(all, order, sortOrder, page, perPage), all.size(), page, perPage);
        });
    }

    @Override
    public ConsumerGroupDetail describeConsumerGroup(ResolvedKafkaConnection config, String groupId) {
        return withAdmin(config, admin -> {
            // The group is described, and its committed offsets are read separately, for this one
            // id.
            ConsumerGroupDescription group = get(admin.describeConsumerGroups(List.of(groupId)).all()).get(groupId);
            Map<TopicPartition, OffsetAndMetadata> committed = committedOffsets(admin, List.of(groupId)).getOrDefault(groupId, Map.of());
            // A DEAD group with no committed offsets is treated as unknown; a DEAD group that
            // still has offsets is described.
            if ("DEAD".equals(state(group)) && committed.isEmpty()) {
                throw new KafkaExplorerException("Consumer group [" + groupId + "] not found", TechnicalCode.NOT_FOUND);
            }
            // End offsets are fetched only for the partitions the group committed.
            Map<TopicPartition, Long> ends = endOffsets(admin, committed.keySet());
            List<ConsumerGroupMember> members = group
                .members()
                .stream()
                .map(m -> {
                    // TreeMap lists a member's topics in name order, and the partitions are sorted
                    // below; e.g. an assignment of t-2, t-0 and u-1 becomes t [0, 2] and u [1].
                    Map<String, List<Integer>> byTopic = new TreeMap<>();
                    m.assignment().topicPartitions().forEach(tp -> byTopic.computeIfAbsent(tp.topic(), t -> new ArrayList<>()).add(tp.partition()));
                    List<MemberAssignment> assignments = byTopic
                        .entrySet()
                        .stream()
                        .map(e -> new MemberAssignment(e.getKey(), e.getValue().stream().sorted().toList()))
                        .toList();
                    return new ConsumerGroupMember(m.consumerId(), m.clientId(), m.host(), assignments);
                })
                .toList();
            // Entries with a null offset are dropped, and the rest are sorted by topic, then by
            // partition. A partition missing from the end offsets gets end 0 and so lag 0.
            List<ConsumerGroupOffset> offsets = committed
                .entrySet()
                .stream()
                .filter(e -> e.getValue() != null)
                .sorted(Comparator.comparing((Map.Entry<TopicPartition, OffsetAndMetadata> e) -> e.getKey().topic()).thenComparingInt(e -> e.getKey().partition()))
                .map(e -> {
                    long end = ends.getOrDefault(e.getKey(), 0L);
                    return new ConsumerGroupOffset(e.getKey().topic(), e.getKey().partition(), e.getValue().offset(), end, lag(e.getValue(), end));
                })
                .toList();
            return new ConsumerGroupDetail(groupId, state(group), node(group.coordinator()), group.partitionAssignor(), members, offsets);
        });
    }

    @Override
    public BrowseMessagesResult browseMessages(
        ResolvedKafkaConnection config,
        String topicName,
        Integer partition,
        String offsetMode,
        Long offsetValue,
        String keyFilter,
        String valueFilter,
        int limit
    ) {
        // A null mode defaults to NEWEST; an unknown mode fails in the switch below with
        // INVALID_PARAMETERS.
        String mode = offsetMode == null ? "NEWEST" : offsetMode;
        // try-with-resources closes the consumer on every path, and every runtime failure inside
        // is mapped by failure.
        try (KafkaConsumer<byte[], byte[]> consumer = consumer(config)) {
            // Fails fast for an unknown topic or partition, before any offsets are read.
            List<TopicPartition> partitions = partitions(consumer, topicName, partition);
            // Beginning and end offsets bound what can be read. The end is fixed now, so messages
            // written during the browse are not waited for.
            Map<TopicPartition, Long> begin = consumer.beginningOffsets(partitions, timeout());
            Map<TopicPartition, Long> end = consumer.endOffsets(partitions, timeout());
            // offsetsForTimes is called only in TIMESTAMP mode, with offsetValue as epoch millis
            // for every partition.
            Map<TopicPartition, OffsetAndTimestamp> byTime = "TIMESTAMP".equals(mode)
                ? consumer.offsetsForTimes(partitions.stream().collect(Collectors.toMap(tp -> tp, tp -> offsetValue)), timeout())
                : Map.of();
            Map<TopicPartition, Long> start = new HashMap<>();
            for (TopicPartition tp : partitions) {
                long first = begin.get(tp);
                long last = end.get(tp);
                // from is the first offset to read in this partition.
                long from = switch (mode) {
                    case "OLDEST" -> first;
                    // SPECIFIC clamps into [first, last]; e.g. 5 in [10, 50] reads from 10, and 80
                    // reads from 50, which leaves nothing to read.
                    case "SPECIFIC" -> Math.clamp(offsetValue, first, last);
                    // A partition with no message at or after the timestamp gets no offset, so it
                    // starts at its end and nothing is read from it.
                    case "TIMESTAMP" -> Optional.ofNullable(byTime.get(tp)).map(OffsetAndTimestamp::offset).orElse(last);
                    // NEWEST reads the last limit messages of each partition; e.g. limit 10 with
                    // end offset 100 starts at 90. A partition holding fewer than limit messages
                    // starts at its beginning.
                    case "NEWEST" -> Math.max(first, last - limit);
                    default -> throw new KafkaExplorerException("Unknown offsetMode [" + mode + "]", TechnicalCode.INVALID_PARAMETERS);
                };
                // Partitions with nothing between from and the end are left out; an empty start
                // map skips the poll loop entirely.
                if (from < last) {
                    start.put(tp, from);
                }
            }
            // Only partitions with something to read are assigned, and each is sought to its
            // start; with auto.offset.reset none, a partition without a seek would fail.
            consumer.assign(start.keySet());
            start.forEach(consumer::seek);
            List<KafkaMessage> messages = new ArrayList<>();
            int fetched = 0;
            // One deadline of timeoutSeconds bounds the whole browse, however many polls it takes.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds);
            // In NEWEST mode every message up to the end is kept and the limit is applied after
            // sorting, so the newest across all partitions win. Other modes stop polling once
            // limit matches are collected.
            boolean keepAll = "NEWEST".equals(mode);
            while (!start.isEmpty() && (keepAll || messages.size() < limit) && System.nanoTime() < deadline) {
                // fetched counts every record read, whether it matches or not.
                for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofSeconds(delaySeconds))) {
                    fetched++;
                    KafkaMessage message = message(record);
                    // The key and value filters must both match; a blank filter matches anything.
                    if (matches(message.key(), keyFilter) && matches(message.value(), valueFilter)) {
                        messages.add(message);
                    }
                }
                // A partition whose position has reached the end offset read at the start is done;
                // reassigning the rest stops polling the finished partitions.
                start.keySet().removeIf(tp -> consumer.position(tp, timeout()) >= end.get(tp));
                consumer.assign(start.keySet());
            }
            Comparator<KafkaMessage> byTimestamp = Comparator
                .comparingLong(KafkaMessage::timestamp)
                .thenComparingInt(KafkaMessage::partition)
                .thenComparingLong(KafkaMessage::offset);
            // NEWEST sorts newest first by timestamp, then by partition and offset; other modes
            // sort oldest first. At most limit messages are returned; e.g. 3 partitions of 10 in
            // NEWEST with limit 10 keep the 10 newest of 30.
            List<KafkaMessage> result = messages.stream().sorted(keepAll ? byTimestamp.reversed() : byTimestamp).limit(limit).toList();
            return new BrowseMessagesResult(result, fetched);
        } catch (RuntimeException e) {
            throw failure(e);
        }
    }

    @Override
    public Runnable tailMessages(
        ResolvedKafkaConnection config,
        String topicName,
        Integer partition,
        String keyFilter,
        String valueFilter,
        int limit,
        Duration duration,
        Consumer<KafkaMessage> sink
    ) {
        KafkaConsumer<byte[], byte[]> consumer;
        List<TopicPartition> partitions;
        try {
            // The consumer is created apart from the positioning, so a failure here leaves nothing
            // to close.
            consumer = consumer(config);
        } catch (RuntimeException e) {
            throw failure(e);
        }
        // A failure while finding partitions or seeking closes the consumer before rethrowing,
        // since no Runnable will take it over.
        try {
            partitions = partitions(consumer, topicName, partition);
            consumer.assign(partitions);
            consumer.seekToEnd(partitions);
            // Fixes the start now: a lazy seek would skip what is written before the first poll.
            partitions.forEach(tp -> consumer.position(tp, timeout()));
        } catch (RuntimeException e) {
            consumer.close();
            throw failure(e);
        }
        // The Runnable takes over the consumer and closes it when its loop ends, by limit or by
        // duration.
        return () -> {
            try (consumer) {
                int handed = 0;
                // The duration counts from when the Runnable starts, not from when the topic was
                // opened.
                long deadline = System.nanoTime() + duration.toNanos();
                while (handed < limit && System.nanoTime() < deadline) {
                    // Each poll waits at most 500 ms, or delaySeconds when that is shorter, so the
                    // deadline is checked at least that often; e.g. delaySeconds 2 gives 500 ms.
                    for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofMillis(Math.min(500, delaySeconds * 1000)))) {
                        KafkaMessage message = message(record);
                        // handed is checked again inside the batch, so one poll never pushes more
                        // than limit messages to the sink.
                        if (handed < limit && matches(message.key(), keyFilter) && matches(message.value(), valueFilter)) {
                            sink.accept(message);
                            handed++;
                        }
                    }
                }
            }
        };
    }

    /**
     * Partitions of the topic, narrowed to the one asked for when partition is given.
     */
    private List<TopicPartition> partitions(KafkaConsumer<byte[], byte[]> consumer, String topicName, Integer partition) {
        List<TopicPartition> partitions = consumer
            .partitionsFor(topicName, timeout())
            .stream()
            .map(p -> new TopicPartition(p.topic(), p.partition()))
            .filter(tp -> partition == null || tp.partition() == partition)
            .toList();
        // No partitions: NOT_FOUND for the topic when no partition was asked for, and
        // INVALID_PARAMETERS when the requested number does not exist.
        if (partitions.isEmpty()) {
            throw partition == null
                ? new KafkaExplorerException("Topic [" + topicName + "] not found", TechnicalCode.NOT_FOUND)
                : new KafkaExplorerException("Topic [" + topicName + "] has no partition " + partition, TechnicalCode.INVALID_PARAMETERS);
        }
        return partitions;
    }

    /**
     * Key, value and header values are decoded as UTF-8, and null bytes stay null.
     */
    private KafkaMessage message(ConsumerRecord<byte[], byte[]> record) {
        List<KafkaHeader> headers = new ArrayList<>();
        for (Header header : record.headers()) {
            headers.add(new KafkaHeader(header.key(), text(header.value())));
        }
        return new KafkaMessage(record.partition(), record.offset(), record.timestamp(), text(record.key()), text(record.value()), headers);
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /** Case-insensitive "contains"; a blank filter matches everything, including null. */
    private static boolean matches(String value, String filter) {
        if (filter == null || filter.isBlank()) {
            return true;
        }
        return value != null && value.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT));
    }

    /**
     * Sorts, reverses for desc in any case, then skips page * perPage and takes perPage; e.g. page
     * 2 with perPage 20 returns items 40 to 59. The product is computed as a long so large pages
     * cannot overflow an int.
     */
    private static <T> List<T> page(List<T> all, Comparator<T> order, String sortOrder, int page, int perPage) {
        Comparator<T> sorted = "desc".equalsIgnoreCase(sortOrder) ? order.reversed() : order;
        return all.stream().sorted(sorted).skip((long) page * perPage).limit(perPage).toList();
    }

    /**
     * Builds a list row. Size and count stay null unless at least one partition has a known value,
     * which keeps unknown apart from zero.
     */
    private KafkaTopic topic(TopicDescription topic, Map<TopicPartition, Long> sizes, Map<TopicPartition, Long> counts) {
        List<TopicPartitionInfo> partitions = topic.partitions();
        Long size = null;
        Long count = null;
        for (TopicPartitionInfo p : partitions) {
            TopicPartition tp = new TopicPartition(topic.name(), p.partition());
            // e.g. partition sizes of 100 and 200 give a size of 300; with no known partition size
            // the size stays null.
            if (sizes.containsKey(tp)) {
                size = (size == null ? 0 : size) + sizes.get(tp);
            }
            if (counts.containsKey(tp)) {
                count = (count == null ? 0 : count) + counts.get(tp);
            }
        }
        // Replication factor is the replica count of the first partition. Under-replicated counts
        // the partitions whose ISR is smaller than their replica list.
        return new KafkaTopic(
            topic.name(),
            partitions.size(),
            partitions.isEmpty() ? 0 : partitions.getFirst().replicas().size(),
            (int) partitions.stream().filter(p -> p.isr().size() < p.replicas().size()).count(),
            topic.isInternal(),
            size,
            count
        );
    }

    /**
     * Lists every topic name, internal ones included, and describes them; the describe is skipped
     * when there are none.
     */
    private Map<String, TopicDescription> describeAllTopics(Admin admin) {
        Set<String> names = get(admin.listTopics(new ListTopicsOptions().listInternal(true)).names());
        return names.isEmpty() ? Map.of() : get(admin.describeTopics(names).allTopicNames());
    }

    /**
     * Partitions led by the broker; a partition without a leader counts for no broker.
     */
    private static int leaderCount(Collection<TopicDescription> topics, int brokerId) {
        return (int) topics.stream().flatMap(t -> t.partitions().stream()).filter(p -> p.leader() != null && p.leader().id() == brokerId).count();
    }

    /**
     * Partitions with a replica on the broker, whether it leads them or not.
     */
    private static int replicaCount(Collection<TopicDescription> topics, int brokerId) {
        return (int) topics.stream().flatMap(t -> t.partitions().stream()).filter(p -> p.replicas().stream().anyMatch(r -> r.id() == brokerId)).count();
    }

    /** Bytes on disk per broker; a broker whose log dirs cannot be read is left out. */
    private Map<Integer, Long> logDirSizes(Admin admin, Collection<Node> nodes) {
        // Sums the replica sizes over all directories of each broker; e.g. two directories holding
        // 100 and 300 bytes give 400.
        Map<Integer, Long> sizes = new HashMap<>();
        logDirs(admin, nodes).forEach((broker, dirs) ->
            sizes.put(broker, dirs.values().stream().flatMap(d -> d.replicaInfos().values().stream()).mapToLong(r -> r.size()).sum())
        );
        return sizes;
    }

    /** Bytes of each partition: its largest replica. */
    private Map<TopicPartition, Long> partitionSizes(Admin admin, Collection<Node> nodes) {
        Map<TopicPartition, Long> sizes = new HashMap<>();
        // merge keeps the largest replica of each partition; e.g. replicas of 100, 120 and 110
        // bytes give 120.
        logDirs(admin, nodes).values().forEach(dirs ->
            dirs.values().forEach(d -> d.replicaInfos().forEach((tp, replica) -> sizes.merge(tp, replica.size(), Math::max)))
        );
        return sizes;
    }

    /**
     * Log dirs of the given brokers in one request; any failure mapped by get yields an empty map.
     */
    private Map<Integer, Map<String, LogDirDescription>> logDirs(Admin admin, Collection<Node> nodes) {
        try {
            return get(admin.describeLogDirs(nodes.stream().map(Node::id).toList()).allDescriptions());
        } catch (KafkaExplorerException e) {
            // Sizes are extras: a cluster that refuses log dirs still lists its topics.
            return Map.of();
        }
    }

    /** Messages in each partition: latest offset minus earliest. */
    private Map<TopicPartition, Long> messageCounts(Admin admin, Collection<TopicDescription> topics) {
        Set<TopicPartition> partitions = topics
            .stream()
            .flatMap(t -> t.partitions().stream().map(p -> new TopicPartition(t.name(), p.partition())))
            .collect(Collectors.toSet());
        if (partitions.isEmpty()) {
            return Map.of();
        }
        // Count is latest minus earliest; e.g. earliest 40 and latest 100 give 60. A partition
        // missing from the latest offsets counts 0.
        Map<TopicPartition, Long> latest = endOffsets(admin, partitions);
        Map<TopicPartition, Long> counts = new HashMap<>();
        get(admin.listOffsets(partitions.stream().collect(Collectors.toMap(tp -> tp, tp -> OffsetSpec.earliest()))).all())
            .forEach((tp, earliest) -> counts.put(tp, latest.getOrDefault(tp, earliest.offset()) - earliest.offset()));
        return counts;
    }

    /**
     * Latest offset per partition in one request; an empty set makes no request.
     */
    private Map<TopicPartition, Long> endOffsets(Admin admin, Set<TopicPartition> partitions) {
        if (partitions.isEmpty()) {
            return Map.of();
        }
        Map<TopicPartition, Long> ends = new HashMap<>();
        get(admin.listOffsets(partitions.stream().collect(Collectors.toMap(tp -> tp, tp -> OffsetSpec.latest()))).all())
            .forEach((tp, info) -> ends.put(tp, info.offset()));
        return ends;
    }

    /**
     * One spec per group with no partitions named, asking for every partition the group has
     * committed.
     */
    private Map<String, Map<TopicPartition, OffsetAndMetadata>> committedOffsets(Admin admin, List<String> groupIds) {
        Map<String, ListConsumerGroupOffsetsSpec> specs = groupIds.stream().collect(Collectors.toMap(id -> id, id -> new ListConsumerGroupOffsetsSpec()));
        return get(admin.listConsumerGroupOffsets(specs).all());
    }

    /**
     * End minus committed, floored at 0, and 0 when either side is missing; e.g. end 120 and
     * committed 100 give 20.
     */
    private static long lag(OffsetAndMetadata committed, Long end) {
        return committed == null || end == null ? 0 : Math.max(0, end - committed.offset());
    }

    /**
     * The group state as its enum name, such as DEAD, or null when there is none.
     */
    private static String state(ConsumerGroupDescription group) {
        return group.groupState() == null ? null : group.groupState().name();
    }

    /**
     * Config entries of one topic or broker, with source, read-only and sensitive flags, sorted by
     * name.
     */
    private List<TopicConfigEntry> configs(Admin admin, ConfigResource resource) {
        return get(admin.describeConfigs(List.of(resource)).all())
            .get(resource)
            .entries()
            .stream()
            .map(e -> new TopicConfigEntry(e.name(), e.value(), e.source() == null ? null : e.source().name(), e.isReadOnly(), e.isSensitive()))
            .sorted(Comparator.comparing(TopicConfigEntry::name))
            .toList();
    }

    /**
     * A missing or empty node becomes null, e.g. when no controller is known or a partition has no
     * leader.
     */
    private KafkaNode node(Node node) {
        return node == null || node.isEmpty() ? null : new KafkaNode(node.id(), node.host(), node.port());
    }

    /**
     * Creation and use are wrapped separately: if creation fails there is no client to close. Once
     * the client exists, finally closes it on every path, waiting up to timeoutSeconds.
     */
    private <T> T withAdmin(ResolvedKafkaConnection config, Function<Admin, T> action) {
        Admin admin;
        try {
            admin = Admin.create(clientProperties(config));
        } catch (RuntimeException e) {
            throw failure(e);
        }
        try {
            return action.apply(admin);
        } catch (RuntimeException e) {
            throw failure(e);
        } finally {
            admin.close(Duration.ofSeconds(timeoutSeconds));
        }
    }

    /**
     * Builds a consumer without a group.id: offsets are never committed, and every read is
     * positioned by assign and seek.
     */
    private KafkaConsumer<byte[], byte[]> consumer(ResolvedKafkaConnection config) {
        Properties properties = clientProperties(config);
        // Auto-commit is off because there is no group to commit to.
        properties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
        // none makes a missing position an error instead of a silent jump to either end.
        properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "none");
        // Reading a topic must never create it.
        properties.put(ConsumerConfig.ALLOW_AUTO_CREATE_TOPICS_CONFIG, false);
        properties.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, 500);
        return new KafkaConsumer<>(properties, new ByteArrayDeserializer(), new ByteArrayDeserializer());
    }

    /**
     * Waits up to timeoutSeconds for an admin future and turns every outcome into either a value
     * or a KafkaExplorerException.
     */
    private <T> T get(KafkaFuture<T> future) {
        try {
            return future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
            throw new KafkaExplorerException("Interrupted while waiting for the Kafka cluster", TechnicalCode.CONNECTION_FAILED, e);
        } catch (ExecutionException e) {
            // The cause of the execution failure is what gets mapped. A cause that is not a
            // RuntimeException is wrapped, so it ends as CONNECTION_FAILED.
            throw failure(e.getCause() instanceof RuntimeException cause ? cause : new RuntimeException(e.getCause()));
        } catch (java.util.concurrent.TimeoutException e) {
            // The future's own wait ran out, reported as TIMEOUT like the client-side timeout in
            // failure.
            throw new KafkaExplorerException("The Kafka cluster did not answer in time", TechnicalCode.TIMEOUT, e);
        }
    }

    /**
     * Classifies a runtime failure. An existing KafkaExplorerException is matched first, so codes
     * set inside an action, such as a broker's NOT_FOUND, survive the outer mapping.
     */
    private static KafkaExplorerException failure(RuntimeException e) {
        return switch (e) {
            case KafkaExplorerException known -> known;
            case UnknownTopicOrPartitionException u -> new KafkaExplorerException("Topic not found", TechnicalCode.NOT_FOUND, e);
            case GroupIdNotFoundException g -> new KafkaExplorerException("Consumer group not found", TechnicalCode.NOT_FOUND, e);
            case InvalidTopicException i -> new KafkaExplorerException("Invalid topic name", TechnicalCode.INVALID_PARAMETERS, e);
            case AuthorizationException a -> new KafkaExplorerException("The Kafka cluster refused the operation", TechnicalCode.FORBIDDEN, e);
            case ConfigException c -> new KafkaExplorerException("Invalid connection settings: " + c.getMessage(), TechnicalCode.INVALID_PARAMETERS, e);
            // Kafka's own TimeoutException, fully named to keep it apart from the
            // java.util.concurrent one handled in get.
            case org.apache.kafka.common.errors.TimeoutException t -> new KafkaExplorerException("The Kafka cluster did not answer in time", TechnicalCode.TIMEOUT, e);
            // A wrapping exception whose cause is a ConfigException still counts as invalid
            // settings; anything else becomes CONNECTION_FAILED.
            default -> e.getCause() instanceof ConfigException c
                ? new KafkaExplorerException("Invalid connection settings: " + c.getMessage(), TechnicalCode.INVALID_PARAMETERS, e)
                : new KafkaExplorerException("Failed to reach the Kafka cluster", TechnicalCode.CONNECTION_FAILED, e);
        };
    }

    private Duration timeout() {
        return Duration.ofSeconds(timeoutSeconds);
    }

    /** Client settings from the connection's brokers and security block. */
    Properties clientProperties(ResolvedKafkaConnection config) {
        // Blank bootstrap servers fail as INVALID_PARAMETERS before any client is built.
        if (config.bootstrapServers() == null || config.bootstrapServers().isBlank()) {
            throw new KafkaExplorerException("The connection has no bootstrap servers", TechnicalCode.INVALID_PARAMETERS);
        }
        Properties properties = new Properties();
        properties.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, config.bootstrapServers());
        // One timeout sets the request, default API and socket setup limits; e.g. 30 seconds gives
        // 30000 ms. The first two are given as int, the third as long.
        long timeoutMs = TimeUnit.SECONDS.toMillis(timeoutSeconds);
        properties.put(CommonClientConfigs.REQUEST_TIMEOUT_MS_CONFIG, (int) timeoutMs);
        properties.put(CommonClientConfigs.DEFAULT_API_TIMEOUT_MS_CONFIG, (int) timeoutMs);
        properties.put(CommonClientConfigs.SOCKET_CONNECTION_SETUP_TIMEOUT_MAX_MS_CONFIG, timeoutMs);
        ConnectionSecurity security = config.security();
        // Without a security block the clients keep Kafka's defaults: plaintext and no SASL.
        if (security == null) {
            return properties;
        }
        if (security.protocol() != null) {
            properties.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, security.protocol().name());
        }
        String oauthModule = "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required";
        // Each SASL case sets the mechanism and a JAAS line. A null mechanism or NoneMechanism
        // adds nothing, so TLS alone is possible.
        switch (security.mechanism()) {
            case null -> {}
            case NoneMechanism n -> {}
            case PlainMechanism p -> sasl(
                properties,
                "PLAIN",
                "org.apache.kafka.common.security.plain.PlainLoginModule required" + option("username", p.username()) + option("password", p.password())
            );
            // The SCRAM type string is used as the SASL mechanism name as it stands.
            case ScramMechanism s -> sasl(
                properties,
                s.type(),
                "org.apache.kafka.common.security.scram.ScramLoginModule required" + option("username", s.username()) + option("password", s.password())
            );
            // The JAAS line carries clientId and clientSecret, a scope when it is not blank, and
            // one extension_ option per SASL extension; Kafka's login callback handler fetches
            // tokens from the token URL.
            case OauthbearerMechanism o -> {
                StringBuilder jaas = new StringBuilder(oauthModule)
                    .append(option("clientId", o.clientId()))
                    .append(option("clientSecret", o.clientSecret()));
                if (o.scopes() != null && !o.scopes().isBlank()) {
                    jaas.append(option("scope", o.scopes()));
                }
                if (o.saslExtensions() != null) {
                    o.saslExtensions().forEach(e -> jaas.append(option("extension_" + e.extensionKey(), e.extensionValue())));
                }
                sasl(properties, "OAUTHBEARER", jaas.toString());
                properties.put(SaslConfigs.SASL_OAUTHBEARER_TOKEN_ENDPOINT_URL, o.tokenUrl());
                properties.put(SaslConfigs.SASL_LOGIN_CALLBACK_HANDLER_CLASS, "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginCallbackHandler");
            }
            case OauthbearerTokenMechanism t -> {
                // The fixed token travels in the JAAS option named by
                // StaticOAuthBearerTokenCallbackHandler.TOKEN_OPTION, and that class is set as the
                // login callback handler.
                sasl(properties, "OAUTHBEARER", oauthModule + option(StaticOAuthBearerTokenCallbackHandler.TOKEN_OPTION, t.token()));
                properties.put(SaslConfigs.SASL_LOGIN_CALLBACK_HANDLER_CLASS, StaticOAuthBearerTokenCallbackHandler.class.getName());
            }
            // Unsupported mechanisms fail as INVALID_PARAMETERS rather than building a client
            // without SASL settings.
            case UnsupportedMechanism u -> throw new KafkaExplorerException(
                "SASL mechanism [" + u.type() + "] is not supported",
                TechnicalCode.INVALID_PARAMETERS
            );
        }
        SslOptions ssl = security.ssl();
        if (ssl != null) {
            // An empty endpoint identification algorithm turns off hostname verification in the
            // Kafka client.
            if (!ssl.isHostnameVerifier()) {
                properties.put(SslConfigs.SSL_ENDPOINT_IDENTIFICATION_ALGORITHM_CONFIG, "");
            }
            // trustAll sets the SSL engine factory class to TrustAllSslEngineFactory.
            if (ssl.isTrustAll()) {
                properties.put(SslConfigs.SSL_ENGINE_FACTORY_CLASS_CONFIG, TrustAllSslEngineFactory.class);
            }
            // The prefixes form the Kafka property names, e.g. ssl.keystore.type and
            // ssl.truststore.location.
            store(properties, "ssl.keystore", ssl.getKeyStore());
            store(properties, "ssl.truststore", ssl.getTrustStore());
        }
        return properties;
    }

    private static void sasl(Properties properties, String mechanism, String jaasModule) {
        properties.put(SaslConfigs.SASL_MECHANISM, mechanism);
        // The trailing semicolon ends the JAAS login module entry, which Kafka requires.
        properties.put(SaslConfigs.SASL_JAAS_CONFIG, jaasModule + ";");
    }

    /**
     * Renders a quoted JAAS option. Backslashes are doubled before quotes are escaped, so the
     * backslashes added for quotes stay single; e.g. a"b gives username="a\"b", and null gives
     * username="".
     */
    private static String option(String name, String value) {
        return " " + name + "=\"" + (value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }

    /** A JKS/PKCS12 store by path and password, or a PEM store given as text. */
    private static void store(Properties properties, String prefix, SslStore store) {
        if (store == null) {
            return;
        }
        // A missing type defaults to PKCS12, and types are upper-cased, so pem works like PEM.
        String type = store.getType() == null ? "PKCS12" : store.getType().toUpperCase(Locale.ROOT);
        properties.put(prefix + ".type", type);
        // PEM material is passed inline with no location. The keystore gets its certificate chain,
        // its key and an optional key password; the truststore gets its certificates.
        if ("PEM".equals(type)) {
            if (prefix.endsWith("keystore")) {
                properties.put(SslConfigs.SSL_KEYSTORE_CERTIFICATE_CHAIN_CONFIG, store.getCertificate());
                properties.put(SslConfigs.SSL_KEYSTORE_KEY_CONFIG, store.getKey());
                if (store.getPassword() != null) {
                    properties.put(SslConfigs.SSL_KEY_PASSWORD_CONFIG, store.getPassword());
                }
            } else {
                properties.put(SslConfigs.SSL_TRUSTSTORE_CERTIFICATES_CONFIG, store.getCertificate());
            }
            return;
        }
        // A file store is given by its path, with the password added only when set.
        properties.put(prefix + ".location", store.getPath());
        if (store.getPassword() != null) {
            properties.put(prefix + ".password", store.getPassword());
        }
    }
}
