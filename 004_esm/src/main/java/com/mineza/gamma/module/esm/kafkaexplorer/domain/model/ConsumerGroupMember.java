/*
 * A group member with its assigned partitions grouped by topic.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

import java.util.List;

public record ConsumerGroupMember(String memberId, String clientId, String host, List<MemberAssignment> assignments) {}
