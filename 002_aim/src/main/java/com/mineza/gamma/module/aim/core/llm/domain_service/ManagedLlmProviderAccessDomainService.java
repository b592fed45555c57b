/*
 * Checks that the managed LLM providers a proxy references are visible to the acting user, and
 * builds a provider link scope for the same rule. A provider the proxy already holds passes
 * without a lookup, so existing references survive even if visibility has changed. Any other
 * managed id must exist in the environment and be visible to the user's viewer. Non-managed
 * providers are never checked.
 */
package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.deployable.exception.InvalidCatalogReferenceException;
import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderLinkScope;
import com.mineza.gamma.module.aim.core.provider.model.ProviderViewer;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;

import io.gravitee.apim.core.DomainService;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

@DomainService
@RequiredArgsConstructor
public class ManagedLlmProviderAccessDomainService {

    private final ProviderRepository providerRepository;

    public void requireVisible(
        List<? extends LlmProvider> incoming,
        List<? extends LlmProvider> current,
        String environmentId,
        User user
    ) {
        // Wraps the eager list in a supplier so that both overloads share one check.
        requireVisible(incoming, () -> current, environmentId, user);
    }

    // Lazy `current`: the held-id lookup only runs when incoming references managed providers.
    public void requireVisible(
        List<? extends LlmProvider> incoming,
        Supplier<? extends List<? extends LlmProvider>> current,
        String environmentId,
        User user
    ) {
        Set<UUID> referenced = managedIds(incoming);
        // With no managed references the supplier is never called. For example, an incoming list
        // of only non-managed providers returns at once.
        if (referenced.isEmpty()) return;

        Set<UUID> held = managedIds(current.get());
        var viewer = new ProviderViewer(user.id(), user.isAdmin());
        for (UUID providerId : referenced) {
            if (held.contains(providerId)) continue;

            // A missing provider and an invisible one produce the same not-found error, so the
            // message does not reveal that a hidden provider exists.
            boolean visible = providerRepository
                .findById(environmentId, providerId)
                .filter(provider -> provider.isVisibleTo(viewer))
                .isPresent();
            if (!visible) {
                throw new InvalidCatalogReferenceException(
                    InvalidCatalogReferenceException.Code.CATALOG_REFERENCE_NOT_FOUND,
                    "Provider " + providerId + " not found."
                );
            }
        }
    }

    /**
     * The held-id set is computed the first time the scope needs it and cached in the
     * AtomicReference. With sequential calls, the current list is read at most once per scope.
     */
    public ProviderLinkScope linkScope(User user, Supplier<? extends List<? extends LlmProvider>> current) {
        var held = new AtomicReference<Set<UUID>>();
        return new ProviderLinkScope(new ProviderViewer(user.id(), user.isAdmin()), () -> {
            var ids = held.get();
            if (ids == null) {
                ids = managedIds(current.get());
                held.set(ids);
            }
            return ids;
        });
    }

    /**
     * Collects the ids of Managed providers only, dropping duplicates while keeping first-seen
     * order.
     */
    private static Set<UUID> managedIds(List<? extends LlmProvider> providers) {
        return providers
            .stream()
            .filter(LlmProvider.Managed.class::isInstance)
            .map(provider -> ((LlmProvider.Managed) provider).providerId())
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
