package com.mineza.gamma.authorization.core.am.model;

import java.util.List;

/** A page of one AM group's member user ids plus the AM-reported total count. */
public record AmGroupMembersPage(List<String> memberUserIds, long totalCount) {}
