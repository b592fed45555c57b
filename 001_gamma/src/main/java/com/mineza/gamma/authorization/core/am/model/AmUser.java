package com.mineza.gamma.authorization.core.am.model;

public record AmUser(String id, String username, String displayName, String email, boolean enabled) {}
