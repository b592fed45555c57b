/*
 * Reports problems with a policy text as messages; an empty list means the text is accepted.
 */
package com.mineza.gamma.authorization.service;

import com.mineza.gamma.authorization.api.AuthzPolicyTextValidator;

import io.gravitee.authz.engine.parser.AuthzPolicyBuilder;

import java.util.List;

/** A policy text is valid when the policy engine's parser reads it and finds at least one policy. */
public class AuthzPolicyParsingTextValidator implements AuthzPolicyTextValidator {

    @Override
    public List<String> problems(String policyText) {
        // Blank text is refused before the parser is ever called.
        if (policyText == null || policyText.isBlank()) {
            return List.of("policyText must not be blank");
        }
        try {
            if (AuthzPolicyBuilder.parse(policyText).policies().isEmpty()) {
                return List.of("policyText holds no policy");
            }
            return List.of();
        } catch (RuntimeException e) {
            // Any runtime failure of the parser becomes the single problem, reported with its
            // message.
            return List.of(e.getMessage());
        }
    }
}
