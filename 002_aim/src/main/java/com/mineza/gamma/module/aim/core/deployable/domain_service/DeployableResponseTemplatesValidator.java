package com.mineza.gamma.module.aim.core.deployable.domain_service;

import com.mineza.gamma.module.aim.core.deployable.exception.InvalidDeployableResponseTemplatesException;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableResponseTemplate;

import io.gravitee.apim.core.DomainService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Validates a deployable's response templates: {@code key}, {@code mediaType} and
 * {@code statusCode} are mandatory, {@code statusCode} must be one of the accepted HTTP
 * statuses, and no two templates may share the same {@code (key, mediaType)} pair.
 *
 * <p>A template whose {@code (key, mediaType)} pair is already stored may keep the stored status
 * code even when it is not one of the accepted statuses; any other status code must be accepted.
 * The validator is called with the new templates and the currently stored templates.
 */
@DomainService
public class DeployableResponseTemplatesValidator {

    /**
     * A code outside this set is allowed only when it equals the code already stored for the same
     * key and media type pair.
     */
    private static final Set<Integer> CONSOLE_STATUS_CODES = Set.of(
        100, 101, 102,
        200, 201, 202, 203, 204, 205, 206, 207,
        300, 301, 302, 303, 304, 305, 307,
        400, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 412, 413, 414, 415, 416, 417, 422, 423, 424, 429,
        500, 501, 502, 503, 504, 505, 507
    );

    public void validate(@Nullable List<DeployableResponseTemplate> templates, List<DeployableResponseTemplate> stored) {
        // Map each stored template's (key, mediaType) pair to its status code.
        var storedStatuses = new HashMap<String, Integer>();
        // When stored holds one pair twice, the later entry's status code is the one kept.
        stored.forEach(storedTemplate -> storedStatuses.put(identity(storedTemplate), storedTemplate.statusCode()));

        if (templates == null) {
            throw new InvalidDeployableResponseTemplatesException("Response templates are required.");
        }

        var identities = new HashSet<String>();
        for (var template : templates) {
            if (template == null) {
                throw new InvalidDeployableResponseTemplatesException("Response templates are required.");
            }
            // Field validation runs before the duplicate check, so a template with a missing key
            // reports the required-field error rather than a duplicate.
            validate(template, storedStatuses.get(identity(template)));
            if (!identities.add(identity(template))) {
                throw new InvalidDeployableResponseTemplatesException(
                    "Response template with key '" +
                    template.key() +
                    "' and accept header '" +
                    template.mediaType() +
                    "' already exists."
                    );
            }
        }
    }

    private static String identity(DeployableResponseTemplate template) {
        // The newline joins the two parts into one lookup key. For example key "x" with media type
        // "text/plain" gives "x\ntext/plain".
        return template.key() + '\n' + template.mediaType();
    }

    private static void validate(DeployableResponseTemplate template, @Nullable Integer storedStatus) {
        if (isEmpty(template.key())) {
            throw new InvalidDeployableResponseTemplatesException("Template key is required.");
        }
        if (isEmpty(template.mediaType())) {
            throw new InvalidDeployableResponseTemplatesException("Accept header is required.");
        }
        if (template.statusCode() == null) {
            throw new InvalidDeployableResponseTemplatesException("Status code is required.");
        }
        // A stored pair may keep its stored status code even if it is not an accepted one.
        if (!template.statusCode().equals(storedStatus) && !CONSOLE_STATUS_CODES.contains(template.statusCode())) {
            throw new InvalidDeployableResponseTemplatesException("Invalid status code: " + template.statusCode() + ".");
        }
    }

    /**
     * This checks empty, not blank, so a whitespace-only key or media type passes.
     */
    private static boolean isEmpty(@Nullable String value) {
        return value == null || value.isEmpty();
    }
}
