/*
 * Creates a batch of scopes in an AM domain one at a time, using each definition's key as both its
 * key and its name, and returns only the scopes that were newly created. An upstream 400 is
 * treated as "already exists" and that scope is skipped. Any other upstream failure deletes the
 * scopes created so far in this batch, then rethrows the error. deleteScope never throws: it logs
 * and ignores failures, so a rollback loop runs through every entry.
 */
package com.mineza.gamma.module.aim.infra.service_provider;

import com.mineza.gamma.module.aim.core.identity.exception.AmUpstreamException;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.AmMcpScopePort;

import io.gravitee.am.sdk.management.model.NewScope;
import io.gravitee.am.sdk.management.model.Scope;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class AmSdkScopeClient implements AmMcpScopePort {

    private static final Logger log = NodeLoggerFactory.getLogger(AmSdkScopeClient.class);

    private final AmSdkClientFactory clientFactory;

    @Override
    public List<CreatedScope> createScopes(String orgId, String envId, String domainId, List<NewScopeDefinition> scopes) {
        AmSdkClientFactory.AmApis apis = clientFactory.forOrg(orgId);
        List<CreatedScope> created = new ArrayList<>();

        log.info("[AIM-DEBUG] createScopes: creating {} scope(s) in domain '{}'", scopes.size(), domainId);
        for (NewScopeDefinition def : scopes) {
            NewScope body = new NewScope().key(def.key()).name(def.key()).description(def.description());

            log.info("[AIM-DEBUG] createScope: key='{}' domain='{}'", def.key(), domainId);
            try {
                Scope scope = AmSdkInvocations.await(
                    apis.scopes().createScope(apis.amOrganizationId(), apis.environmentId(), domainId, body)
                );
                log.info("[AIM-DEBUG] createScope: created scopeId='{}' key='{}'", scope.getId(), scope.getKey());
                created.add(new CreatedScope(scope.getId(), scope.getKey()));
            } catch (AmUpstreamException e) {
                // Skipped scopes are never added to the result, so a later rollback never deletes
                // a scope that existed before this call. The null check guards the unboxing of
                // upstreamStatus. Only AmUpstreamException is handled here; other exceptions
                // propagate without a rollback.
                if (e.upstreamStatus() != null && e.upstreamStatus() == 400) {
                    log.warn("Scope '{}' already exists in AM domain '{}', skipping creation", def.key(), domainId);
                } else {
                    log.error("[AIM-DEBUG] createScope FAILED: key='{}' status={} message='{}'", def.key(), e.upstreamStatus(), e.getMessage());
                    // Roll back whatever got created in this batch before propagating.
                    for (CreatedScope alreadyCreated : created) {
                        deleteScope(orgId, envId, domainId, alreadyCreated.id());
                    }
                    throw e;
                }
            }
        }

        return created;
    }

    @Override
    public void deleteScope(String orgId, String envId, String domainId, String scopeId) {
        // The org lookup sits inside the try as well, so a failure to resolve the APIs is also
        // logged and swallowed.
        try {
            AmSdkClientFactory.AmApis apis = clientFactory.forOrg(orgId);
            AmSdkInvocations.await(
                apis.scopes().deleteScope(apis.amOrganizationId(), apis.environmentId(), domainId, scopeId)
            );
        } catch (RuntimeException e) {
            log.warn("Failed to delete scope '{}' from AM domain '{}' during rollback (ignored)", scopeId, domainId, e);
        }
    }
}
