package com.mineza.gamma.authorization.api;

import java.util.List;

/** Checks that a policy text parses; returns the problems found, empty when it parses. */
public interface AuthzPolicyTextValidator {
    List<String> problems(String policyText);
}
