package com.mineza.gamma.module.aim.core.knowledge.domain_service;

import com.mineza.gamma.module.aim.core.knowledge.exception.InvalidKnowledgeException;

import io.gravitee.apim.core.DomainService;

import java.nio.charset.StandardCharsets;

/**
 * Enforces the `knowledge.definition` contract:
 *  - exactly one of {@code uri} or {@code content} must be set, and
 *  - inline {@code content} must be <= 256 KiB.
 */
@DomainService
public class KnowledgeValidationDomainService {

    /**
     * Hard ceiling on inline `content` (256 KiB). Over this the definition is rejected.
     */
    public static final int CONTENT_MAX_BYTES = 256 * 1024;

    /**
     * Validate a knowledge definition's `uri`/`content`.
     *
     * @param uri     the `uri` field, or {@code null} if absent
     * @param content the `content` field, or {@code null} if absent
     * @throws InvalidKnowledgeException with rule {@code knowledge.definition.shape} when
     *                                   both or neither are set, or rule
     *                                   {@code knowledge.content.too-large} when inline
     *                                   content exceeds {@link #CONTENT_MAX_BYTES}.
     */
    public void validate(String uri, String content) {
        // A blank uri counts as absent, but content is absent only when empty, so whitespace-only
        // content counts as set.
        boolean hasUri = uri != null && !uri.isBlank();
        boolean hasContent = content != null && !content.isEmpty();
        // Equal flags mean both fields or neither field was given.
        if (hasUri == hasContent) {
            throw new InvalidKnowledgeException(
                "knowledge.definition.shape",
                "exactly one of `uri` or `content` must be set on knowledge.definition"
            );
        }
        if (hasContent) {
            // Cheap precheck: every char encodes to at least one UTF-8 byte, so more than 262144
            // chars is already over the limit without encoding.
            if (content.length() > CONTENT_MAX_BYTES) {
                throw new InvalidKnowledgeException(
                    "knowledge.content.too-large",
                    "knowledge.definition.content must be <= " +
                    CONTENT_MAX_BYTES +
                    " bytes (got at least " +
                    content.length() +
                    ")"
                );
            }
            // Multi-byte characters can pass the char check and still exceed the limit, e.g.
            // 100000 three-byte characters give 300000 bytes.
            int bytes = content.getBytes(StandardCharsets.UTF_8).length;
            if (bytes > CONTENT_MAX_BYTES) {
                throw new InvalidKnowledgeException(
                    "knowledge.content.too-large",
                    "knowledge.definition.content must be <= " + CONTENT_MAX_BYTES + " bytes (got " + bytes + ")"
                );
            }
        }
    }
}
