/*
 * Returns every PDP of one environment straight from the repository. Nothing is filtered or sorted
 * here.
 */
package com.mineza.gamma.authorization.core.pdp.use_case;

import com.mineza.gamma.authorization.core.pdp.model.AuthzPdp;
import com.mineza.gamma.authorization.core.pdp.repository.AuthzPdpRepository;

import io.gravitee.apim.core.UseCase;

import lombok.AllArgsConstructor;

import java.util.List;

@UseCase
@AllArgsConstructor
public class ListAuthzPdpsUseCase {

    private final AuthzPdpRepository repository;

    public record Input(String environmentId) {}

    public record Output(List<AuthzPdp> pdps) {}

    public Output execute(Input input) {
        return new Output(repository.findAll(input.environmentId()));
    }
}
