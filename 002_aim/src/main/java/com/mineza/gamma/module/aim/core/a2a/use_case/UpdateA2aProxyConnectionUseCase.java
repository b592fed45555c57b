package com.mineza.gamma.module.aim.core.a2a.use_case;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyAdoptionDomainService;
import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.model.A2aProxyDetail;
import com.mineza.gamma.module.aim.core.a2a.port.repository.GammaA2aProxyRepository;
import com.mineza.gamma.module.aim.core.a2a.port.service_provider.ApimA2aWriterPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Map;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Updates the upstream connection of an A2A Proxy: URL, auth credential, or both.
 *
 * <p>Ensures the proxy is adopted, updates the APIM endpoint and the Gamma
 * A2A Proxy record, then re-fetches the composite view so the caller receives
 * an up-to-date {@link A2aProxyDetail}.
 */
@UseCase
@AllArgsConstructor
public class UpdateA2aProxyConnectionUseCase {

    private final A2aProxyLookupDomainService lookupService;
    private final GammaA2aProxyRepository gammaA2aProxyRepository;
    private final ApimA2aWriterPort apimA2aWriterPort;
    private final A2aProxyAdoptionDomainService adoption;

    public Output execute(Input input) {
        var ctx = input.executionContext();
        // This first lookup only checks access and its result is discarded. A caller who cannot
        // find the proxy gets not-found before anything is adopted or written.
        lookupService
            .findById(ctx, input.isAdmin(), input.userId(), input.a2aProxyId())
            .orElseThrow(() -> new A2aProxyNotFoundException(input.a2aProxyId()));

        // Adoption must come before resolveAuth, because the auth that is kept when the request
        // omits one is read from the adopted record.
        var gammaRecord = adoption.ensureAdopted(input.a2aProxyId(), ctx, input.userId());

        var resolvedAuth = resolveAuth(input.upstreamAuth(), gammaRecord.upstreamAuth());

        // APIM and the Gamma repository get the same targetUrl and resolved auth. The repository
        // write runs only if this call returns without throwing.
        apimA2aWriterPort.updateEndpointConnection(
            input.a2aProxyId(),
            input.targetUrl(),
            resolvedAuth,
            ctx,
            input.userId()
        );
        gammaA2aProxyRepository.updateConnection(
            input.a2aProxyId(),
            input.targetUrl(),
            resolvedAuth,
            ctx.getEnvironmentId()
        );

        // The proxy is re-read rather than assembled from the inputs, so the returned detail
        // reflects both writes.
        var updated = lookupService
            .findById(ctx, input.isAdmin(), input.userId(), input.a2aProxyId())
            .orElseThrow(() -> new A2aProxyNotFoundException(input.a2aProxyId()));
        return new Output(updated);
    }

    /**
     * Update semantics for the upstream auth:
     * <ul>
     *   <li>request omits auth → keep existing</li>
     *   <li>type == passthrough → clear (set null)</li>
     *   <li>otherwise → replace</li>
     * </ul>
     */
    private static @Nullable Map<String, Object> resolveAuth(
        @Nullable Map<String, Object> requested,
        @Nullable Map<String, Object> existing
    ) {
        if (requested == null) {
            return existing;
        }
        // Only the exact string "passthrough" clears the auth; a missing or non-string type falls
        // through to replace. For example, {"type":"passthrough"} gives null, while
        // {"type":"bearer",...} replaces the whole map with no merge of existing keys.
        Object type = requested.get("type");
        if ("passthrough".equals(type)) {
            return null;
        }
        return requested;
    }

    /**
     * targetUrl is always written. Only upstreamAuth supports omitting it to keep the current
     * value.
     */
    public record Input(
        ExecutionContext executionContext,
        String userId,
        boolean isAdmin,
        String a2aProxyId,
        String targetUrl,
        @Nullable Map<String, Object> upstreamAuth
    ) {}

    public record Output(A2aProxyDetail detail) {}
}
