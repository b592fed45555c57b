/*
 * Full consumer group view: state, coordinator and assignor name, its members with their
 * assignments, and its ConsumerGroupOffset rows.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

import java.util.List;

public record DescribeConsumerGroupResponse(
        String groupId,
        String state,
        KafkaNode coordinator,
        String partitionAssignor,
        List<ConsumerGroupMember> members,
        List<ConsumerGroupOffset> offsets) {}
