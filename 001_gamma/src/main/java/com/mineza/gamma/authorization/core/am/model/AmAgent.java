package com.mineza.gamma.authorization.core.am.model;

/** An AM agent as seen in a sync page: id, client id, name and agent type. */
public record AmAgent(String id, String clientId, String name, String agentType) {}
