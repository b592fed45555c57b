package com.mineza.gamma.module.aim.catalog.def;

/**
 * A knowledge asset: a {@code type}, with either inline {@code content} or an
 * external {@code uri}.
 */
public record KnowledgeDefinition(String name, String description, String type, String uri, String content) {}
