/*
 * Mongo document form of an authorization policy, kept in the authz_policies collection prefixed
 * by the management.mongodb.prefix property. Spring Data stores the enum fields by name by
 * default. targets is an array that the repository matches by single value.
 */
package com.mineza.gamma.authorization.infra.repository.policy;

import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyKind;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyStatus;
import com.mineza.gamma.authorization.core.policy.model.AuthzPolicyType;

import java.time.Instant;
import java.util.Set;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "#{@environment.getProperty('management.mongodb.prefix')}authz_policies")
public record AuthzPolicyMongo(
    @Id String id,
    String name,
    AuthzPolicyKind kind,
    AuthzPolicyType policyType,
    String entityId,
    String policyText,
    AuthzPolicyStatus status,
    String environmentId,
    Instant createdAt,
    Instant updatedAt,
    Set<String> targets
) {}
