package com.mineza.gamma.module.aim.core.a2a.port.service_provider;

import com.mineza.gamma.module.aim.core.a2a.model.A2aOAuth2Auth0Config;
import com.mineza.gamma.module.aim.core.a2a.model.A2aOAuth2GenericConfig;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.a2a.model.CreateA2aProxyCommand;
import com.mineza.gamma.module.aim.core.a2a.model.CreateA2aProxyPlanCommand;
import com.mineza.gamma.module.aim.core.a2a.model.ResolvedA2aProxyDefinition;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Write port used to create and configure the APIM API artifacts of A2A proxies.
 */
public interface ApimA2aWriterPort {
    /**
     * Returns only the new API ID, so callers needing more must read it back. Every write in this
     * port takes the acting userId along with the execution context.
     */
    CreatedApi createApi(CreateA2aProxyCommand command, ExecutionContext executionContext, String userId);

    /**
     * The plan is created under the given proxy ID, and only the new plan ID comes back.
     */
    CreatedPlan createPlan(
        String a2aProxyId,
        CreateA2aProxyPlanCommand command,
        ExecutionContext executionContext,
        String userId
    );

    /**
     * Render the plan security configuration JSON from its {@link A2aProxyPlanSecurity} value object.
     */
    String planSecurityConfiguration(A2aProxyPlanSecurity security);

    /**
     * The plan is addressed inside its proxy, so both IDs are required.
     */
    void deletePlan(String a2aProxyId, String planId, ExecutionContext executionContext, String userId);

    void deleteApi(String apiId, ExecutionContext executionContext, String userId);

    /**
     * Attach the upstream OAuth-provider resource for a generic config.
     */
    void attachGenericOAuthResource(
        String apiId,
        A2aOAuth2GenericConfig config,
        ExecutionContext executionContext,
        String userId
    );

    /**
     * Auth0 counterpart of attachGenericOAuthResource. A resource attached here is removed by name
     * through detachResource.
     */
    void attachAuth0Resource(
        String apiId,
        A2aOAuth2Auth0Config config,
        ExecutionContext executionContext,
        String userId
    );

    /**
     * Detach a resource identified by name.
     */
    void detachResource(String apiId, String resourceName, ExecutionContext executionContext, String userId);

    /** Set the api visibility to PUBLIC. */
    void setVisibilityPublic(String apiId, ExecutionContext executionContext, String userId);

    /**
     * Start and stop take only the API ID and no plan or state input. Callers decide whether the
     * current state allows the change.
     */
    void startApi(String apiId, ExecutionContext executionContext, String userId);

    void stopApi(String apiId, ExecutionContext executionContext, String userId);

    /**
     * Update an existing A2A proxy from a re-imported definition and return the resulting
     * resolved definition.
     */
    ResolvedA2aProxyDefinition updateA2aProxyFromImport(
        String apiId,
        ResolvedA2aProxyDefinition resolved,
        ExecutionContext executionContext,
        String userId
    );

    /**
     * Update the upstream endpoint connection of an APIM A2A proxy.
     */
    void updateEndpointConnection(
        String apiId,
        String targetUrl,
        @Nullable Map<String, Object> upstreamAuth,
        ExecutionContext executionContext,
        String userId
    );

    /** Result of {@link #createApi(CreateA2aProxyCommand, ExecutionContext, String)}. */
    record CreatedApi(String apiId) {}

    /** Result of {@link #createPlan(String, CreateA2aProxyPlanCommand, ExecutionContext, String)}. */
    record CreatedPlan(String planId) {}
}
