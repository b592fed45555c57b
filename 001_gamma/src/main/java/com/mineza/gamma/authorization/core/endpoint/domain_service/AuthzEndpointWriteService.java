package com.mineza.gamma.authorization.core.endpoint.domain_service;

import com.mineza.gamma.authorization.api.ApimAuthzEndpointWriterPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;

import io.gravitee.apim.core.DomainService;

import lombok.AllArgsConstructor;

/**
 * Domain service that deploys an AuthZEN endpoint's backing API.
 *
 * <p>Pairs {@link ApimAuthzEndpointWriterPort#createApi} + {@link
 * ApimAuthzEndpointWriterPort#startApi} under a compensating delete: if the start fails after a
 * successful create, the API is deleted before the exception escapes.
 */
@DomainService
@AllArgsConstructor
public class AuthzEndpointWriteService {

    private final ApimAuthzEndpointWriterPort apimWriter;

    /**
     * Creates the underlying API for an AuthZEN endpoint and starts it. If the start fails after the
     * create succeeded, the newly-created API is deleted before the original exception is
     * propagated; a failing delete is attached to it as suppressed.
     */
    public ApimAuthzEndpointWriterPort.CreatedApi create(
        String name,
        String path,
        String targetPdpId,
        String tag,
        AuthzCallerContext caller
    ) {
        var created = apimWriter.createApi(name, path, targetPdpId, tag, caller);
        var apiId = created.apiId();
        // Only the start is guarded: if createApi throws, nothing was created and its exception
        // propagates unchanged.
        try {
            apimWriter.startApi(apiId, caller);
        } catch (RuntimeException e) {
            // Without this delete, a failed start would leave behind an API that was created but
            // never started.
            try {
                apimWriter.deleteApi(apiId, caller);
            } catch (RuntimeException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
        return created;
    }
}
