package com.mineza.gamma.module.aim.core.deployable.model;

/** The API a duplication created, and the context path it serves. */
public record DuplicatedApi(String apiId, String contextPath) {}
