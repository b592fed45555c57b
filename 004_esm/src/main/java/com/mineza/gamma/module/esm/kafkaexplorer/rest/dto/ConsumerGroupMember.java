/*
 * One consumer group member with its client id, its host and its per-topic partition assignments.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

import java.util.List;

public record ConsumerGroupMember(
        String memberId,
        String clientId,
        String host,
        List<MemberAssignment> assignments) {}
