/*
 * Reports whether a slug is free in an environment: it validates the slug, looks for a provider
 * holding it, and ignores a match whose id equals the given provider id.
 */
package com.mineza.gamma.module.aim.core.provider.use_case;

import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderSlugs;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;

import io.gravitee.apim.core.UseCase;

import java.util.UUID;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@AllArgsConstructor
public class VerifyProviderSlugUseCase {

    private final ProviderRepository repository;

    /**
     * Whether the slug is free in the environment. A provider being edited may keep its own
     * current slug.
     */
    public Output execute(Input input) {
        // requireValid may throw before the lookup; with a null providerId any existing match
        // counts, so the slug is reported taken.
        return new Output(
            repository
                .findBySlug(input.environmentId(), ProviderSlugs.requireValid(input.slug()))
                .filter(existing -> !existing.id().equals(input.providerId()))
                .isEmpty()
        );
    }

    public record Input(String environmentId, String slug, @Nullable UUID providerId) {}

    public record Output(boolean available) {}
}
