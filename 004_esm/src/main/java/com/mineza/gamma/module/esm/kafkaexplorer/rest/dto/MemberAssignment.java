/*
 * The partitions of one topic assigned to a member, as a list of boxed Integer ids.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

import java.util.List;

public record MemberAssignment(
        String topicName,
        List<Integer> partitions) {}
