package com.mineza.gamma.authorization.core.am.model;

/** An AM group as seen in a sync page: id + name. Membership is fetched separately. */
public record AmGroup(String id, String name) {}
