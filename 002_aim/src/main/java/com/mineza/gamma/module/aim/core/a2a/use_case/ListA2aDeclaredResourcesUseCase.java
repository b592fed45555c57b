/*
 * Maps the lookup service's three possible results for declared resources. A proxy the caller
 * cannot see raises a not-found error. An API definition that cannot be read raises a technical
 * error. A set of names becomes a sorted list.
 */
package com.mineza.gamma.module.aim.core.a2a.use_case;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.a2a.exception.A2aProxyNotFoundException;
import com.mineza.gamma.module.aim.core.a2a.model.DeclaredResources;

import io.gravitee.apim.core.UseCase;
import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;

/**
 * Lists the API resource names the API declares, sorted for the resource picker.
 */
@UseCase
@AllArgsConstructor
public class ListA2aDeclaredResourcesUseCase {

    /**
     * Sorts case-insensitively first, then by natural order to break ties between names that
     * differ only in case. For example, "beta", "auth" and "Auth" sort as "Auth", "auth", "beta",
     * because 'A' comes before 'a'.
     */
    private static final Comparator<String> PICKER_ORDER =
            String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder());

    private final A2aProxyLookupDomainService lookupService;

    public Output execute(Input input) {
        var declared = lookupService.findDeclaredResources(input.executionContext(), input.isAdmin(),
                input.userId(), input.a2aProxyId());
        // The switch has no default branch, so it compiles only while these three cases cover
        // every DeclaredResources subtype. A new subtype must be handled here.
        return switch (declared) {
            case DeclaredResources.ProxyNotVisible p -> throw new A2aProxyNotFoundException(input.a2aProxyId());
            case DeclaredResources.DefinitionUnreadable d -> throw new TechnicalDomainException("Cannot list the declared resources"
                    + " for A2A proxy [" + input.a2aProxyId() + "]: its API definition could not be read.");
            // The set has no order, hence the sort. An empty set gives an empty list.
            case DeclaredResources.Names(Set<String> values) -> new Output(
                    values.stream().sorted(PICKER_ORDER).toList());
        };
    }

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String a2aProxyId) {}

    public record Output(List<String> names) {}
}
