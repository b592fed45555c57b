/*
 * Looks up one PDP by environment and id. The Optional is empty when there is no such PDP, and it
 * is passed on unchanged.
 */
package com.mineza.gamma.authorization.core.pdp.use_case;

import com.mineza.gamma.authorization.core.pdp.model.AuthzPdp;
import com.mineza.gamma.authorization.core.pdp.repository.AuthzPdpRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.util.Optional;

@UseCase
@AllArgsConstructor
public class GetAuthzPdpUseCase {

    private final AuthzPdpRepository repository;

    public record Input(String environmentId, String id) {}

    public record Output(Optional<AuthzPdp> pdp) {}

    public Output execute(Input input) {
        return new Output(repository.findById(input.environmentId(), input.id()));
    }
}
