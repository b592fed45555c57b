/*
 * Partitions of one topic assigned to a member, in ascending order.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model;

import java.util.List;

public record MemberAssignment(String topicName, List<Integer> partitions) {}
