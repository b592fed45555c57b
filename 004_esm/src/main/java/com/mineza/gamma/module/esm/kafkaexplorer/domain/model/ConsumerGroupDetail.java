/*
 * One consumer group in full: coordinator, assignor, members with their partitions, and committed
 * offsets with lag.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

import java.util.List;

public record ConsumerGroupDetail(
    String groupId,
    String state,
    KafkaNode coordinator,
    String partitionAssignor,
    List<ConsumerGroupMember> members,
    List<ConsumerGroupOffset> offsets
) {}
