package com.mineza.gamma.authorization.core.am.model;

/** An AM role as seen in a sync page: id + name. */
public record AmRole(String id, String name) {}
