/*
 * A group's id and name together with its listed members.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.List;

public record GroupWithMembers(String groupId, String groupName, List<GroupMemberInfo> members) {}
