package com.mineza.gamma.module.aim.core.knowledge.model;

/**
 * Result of a remote-URI fetch performed by
 * {@link com.mineza.gamma.module.aim.core.knowledge.domain_service.RemoteKnowledgeFetchDomainService}.
 */
public record RemoteKnowledgeFetch(
    String name,
    String description,
    String uri,
    String contentType,
    String content,
    int sizeBytes
) {}
