/*
 * Rejects a missing remote URI, then delegates fetching to the remote fetch domain service with a
 * fixed size limit and wraps its result.
 */
package com.mineza.gamma.module.aim.core.knowledge.use_case;

import com.mineza.gamma.module.aim.core.knowledge.domain_service.RemoteKnowledgeFetchDomainService;
import com.mineza.gamma.module.aim.core.knowledge.exception.RemoteKnowledgeFetchException;
import com.mineza.gamma.module.aim.core.knowledge.model.RemoteKnowledgeFetch;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

/**
 * Fetches a remote knowledge URI, passing a limit of 262144 bytes (256 KiB) to the fetch domain service.
 */
@UseCase
@AllArgsConstructor
public class FetchRemoteKnowledgeUseCase {

    private final RemoteKnowledgeFetchDomainService remoteFetch;

    public Output execute(Input input) {
        // A null or blank URI fails with remote.uri.required before any network work is started.
        if (input.uri() == null || input.uri().isBlank()) {
            throw new RemoteKnowledgeFetchException("remote.uri.required", "Remote URI is required");
        }
        // The limit is a literal here, so changing the allowed size means editing this call.
        RemoteKnowledgeFetch result = remoteFetch.fetch(input.uri(), 262144);
        return new Output(result);
    }

    public record Input(String uri) {}

    public record Output(RemoteKnowledgeFetch fetch) {}
}
