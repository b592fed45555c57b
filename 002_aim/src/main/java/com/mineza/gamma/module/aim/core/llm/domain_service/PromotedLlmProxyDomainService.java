package com.mineza.gamma.module.aim.core.llm.domain_service;

import com.mineza.gamma.module.aim.core.authprofile.port.repository.AuthProfileRepository;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimPromotionPort;
import com.mineza.gamma.module.aim.core.llm.exception.PromotedLlmProxyEditedException;
import com.mineza.gamma.module.aim.core.llm.exception.PromotedLlmProxyUnresolvedException;
import com.mineza.gamma.module.aim.core.llm.model.CredentialReference;
import com.mineza.gamma.module.aim.core.llm.model.LlmModel;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;
import com.mineza.gamma.module.aim.core.llm.model.LlmRequestFormat;
import com.mineza.gamma.module.aim.core.llm.port.repository.ApimLlmProxyRepository;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.llm.port.service_provider.LlmProxyPrimaryOwnerPort;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.model.ProviderLinkScope;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModel;
import com.mineza.gamma.module.aim.core.provider.model.ProviderViewer;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;

import io.gravitee.apim.core.DomainService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Re-points a promoted LLM proxy's credential-referencing inline endpoints onto the environment's
 * managed providers.
 *
 * <p>An endpoint on routing slug S is re-pointed only when a provider with slug S exists, is visible
 * to the API's primary owner, calls the same API (its request format matches) and carries all of the
 * endpoint's models. Otherwise nothing is rewritten and the outcome lists what did not resolve.
 */
@DomainService
@RequiredArgsConstructor
public class PromotedLlmProxyDomainService {

    private final ApimLlmProxyRepository apimSource;
    private final LlmProxyAdoptionDomainService adoption;
    private final ProviderRepository providerRepository;
    private final LlmProxyProvidersWriteDomainService providersWrite;
    private final ApimPromotionPort promotions;
    private final LlmProxyRepository proxyRepository;
    private final LlmProxyPrimaryOwnerPort primaryOwners;
    private final AuthProfileRepository authProfiles;

    /**
     * The result of a re-point.
     *
     * <ul>
     *   <li>{@link Status#UNCHANGED} — nothing to re-point, or the API is not a promotion target.
     *   <li>{@link Status#REPOINTED} — resolved onto managed providers and rewritten.
     *   <li>{@link Status#UNRESOLVED} — nothing was rewritten; the slugs/models that did not resolve
     *       are listed.
     *   <li>{@link Status#EDITED_MEANWHILE} — the draft changed while it was being re-pointed;
     *       nothing was rewritten.
     * </ul>
     */
    public record Outcome(Status status, List<String> missingProviders, List<String> missingModels) {

        public enum Status {
            UNCHANGED,
            REPOINTED,
            UNRESOLVED,
            EDITED_MEANWHILE,
        }

        public Outcome {
            // Copies the lists so later changes to the caller's lists do not leak into the
            // outcome. A null list or element throws NullPointerException.
            missingProviders = List.copyOf(missingProviders);
            missingModels = List.copyOf(missingModels);
        }

        /**
         * These are shared instances with empty, immutable lists.
         */
        static final Outcome UNCHANGED_OUTCOME = new Outcome(Status.UNCHANGED, List.of(), List.of());
        static final Outcome REPOINTED_OUTCOME = new Outcome(Status.REPOINTED, List.of(), List.of());
        static final Outcome EDITED_MEANWHILE_OUTCOME =
                new Outcome(Status.EDITED_MEANWHILE, List.of(), List.of());
    }

    /** Re-points the proxy if the API is an accepted promotion target of its environment. */
    public Outcome repoint(String apiId, ExecutionContext ctx, String userId) {
        return repoint(apiId, ctx, userId, false);
    }

    /**
     * Re-points the proxy, retrying once if the draft was edited meanwhile, and throws when it still
     * could not be re-pointed.
     */
    public void repointBeforeGoingLive(String apiId, ExecutionContext ctx, String userId) {
        // Retries only once. A second EDITED_MEANWHILE throws instead of looping.
        Outcome outcome = repoint(apiId, ctx, userId);
        if (outcome.status() == Outcome.Status.EDITED_MEANWHILE) {
            outcome = repoint(apiId, ctx, userId);
        }
        switch (outcome.status()) {
            case UNRESOLVED -> throw new PromotedLlmProxyUnresolvedException(
                    outcome.missingProviders(), outcome.missingModels());
            case EDITED_MEANWHILE -> throw new PromotedLlmProxyEditedException();
            case UNCHANGED, REPOINTED -> {}
        }
    }

    /** Like {@code repoint}, for a caller that already knows the API is a promotion target. */
    public Outcome repointPromoted(String apiId, ExecutionContext ctx, String userId) {
        return repoint(apiId, ctx, userId, true);
    }

    /**
     * {@code knownPromoted} skips the lookup of the environment's accepted promotion targets.
     */
    private Outcome repoint(String apiId, ExecutionContext ctx, String userId, boolean knownPromoted) {
        String environmentId = ctx.getEnvironmentId();
        Optional<LlmProxyDetail> draft = apimSource.findById(apiId, environmentId);
        if (draft.isEmpty()) return Outcome.UNCHANGED_OUTCOME;

        List<String> missingProviders = new ArrayList<>();
        List<String> missingModels = new ArrayList<>();
        // Keyed by routing slug. If two endpoints share a slug, the later one wins, and
        // providersOf uses it for every draft endpoint with that routing name.
        Map<String, LlmProvider.Managed> repointed = new HashMap<>();
        // Holds the link scope once it has been built, so the primary-owner lookup runs at most
        // once per call. It runs only when an endpoint actually needs a provider. The lambdas
        // below can read it because the reference itself never changes.
        AtomicReference<ProviderLinkScope> scope = new AtomicReference<>();
        for (LlmProvider endpoint : draft.get().providers()) {
            if (!(endpoint instanceof LlmProvider.Inline inlineEndpoint)
                    || (!CredentialReference.isReferencedIn(inlineEndpoint.authentication())
                            // Endpoints whose credentials all exist in this environment are left as they are.
                            || referencesOnlyThisEnvironment(inlineEndpoint, environmentId))) {
                continue;
            }
            String slug = LlmProviderRoutingName.of(inlineEndpoint);
            Optional<Provider> target =
                    providerRepository.findBySlug(environmentId, slug)
                            // Only providers the API's primary owner may link.
                            .filter(candidate -> scopeOf(scope, apiId, ctx).allows(candidate))
                            .filter(candidate -> callsTheSameApi(candidate, inlineEndpoint));
            if (target.isEmpty()) {
                // Records the slug with the endpoint's request format, e.g. "my-openai (OPEN_AI)".
                missingProviders.add(slug + " (" + inlineEndpoint.provider() + ")");
                continue;
            }
            // Empty when any model is missing; managedOn has already recorded those models in
            // missingModels.
            managedOn(target.get(), inlineEndpoint, missingModels)
                    .ifPresent(managed -> repointed.put(slug, managed));
        }

        // The accepted-targets lookup is deferred until something needs re-pointing, so a draft
        // with nothing to re-point never queries promotions.
        boolean nothingToRepoint = repointed.isEmpty() && missingProviders.isEmpty() && missingModels.isEmpty();
        if (nothingToRepoint
                || (!knownPromoted && !promotions.acceptedPromotionTargets(environmentId).contains(apiId))) {
            return Outcome.UNCHANGED_OUTCOME;
        }
        // All or nothing: a single missing provider or model means no endpoint is rewritten, even
        // those that resolved.
        if (!missingProviders.isEmpty() || !missingModels.isEmpty()) {
            return new Outcome(Outcome.Status.UNRESOLVED, missingProviders, missingModels);
        }

        // Adopt first, then give up if the draft changed since it was read.
        LlmProxyDetail adopted = adoption.ensureAdopted(apiId, ctx, userId);
        // This check runs after adoption, so an edit made during adoption is also caught. The
        // providers are then not written.
        if (!unchangedSince(draft.get(), environmentId)) {
            return Outcome.EDITED_MEANWHILE_OUTCOME;
        }
        providersWrite.write(
                adopted,
                providersOf(draft.get(), adopted, repointed, environmentId),
                LlmProxyProvidersWriteDomainService.Rollout.DRAFT,
                ctx,
                userId);
        return Outcome.REPOINTED_OUTCOME;
    }

    /** Whether the draft still has the update mark and providers it had when it was read. */
    private boolean unchangedSince(LlmProxyDetail read, String environmentId) {
        // A draft that has since disappeared counts as changed, because the empty result yields
        // false.
        return apimSource.findById(read.id(), environmentId)
                .filter(now -> Objects.equals(now.updatedAt(), read.updatedAt())
                        && now.providers().equals(read.providers()))
                .isPresent();
    }

    /** The distinct routing slugs of the draft's inline endpoints that reference credentials. */
    public List<String> requiredProviderSlugs(String apiId, String environmentId) {
        return apimSource
                .findById(apiId, environmentId)
                .map(draft -> draft.providers().stream()
                        .filter(LlmProvider.Inline.class::isInstance)
                        .map(LlmProvider.Inline.class::cast)
                        .filter(endpoint -> CredentialReference.isReferencedIn(endpoint.authentication()))
                        .map(LlmProviderRoutingName::of)
                        .distinct()
                        .toList())
                .orElse(List.of());
    }

    /** Builds the link scope on first use, from the API's primary owner. */
    private ProviderLinkScope scopeOf(
            AtomicReference<ProviderLinkScope> scope, String apiId, ExecutionContext ctx) {
        ProviderLinkScope built = scope.get();
        if (built == null) {
            String owner = primaryOwners
                    .findPrimaryOwner(ctx.getOrganizationId(), apiId)
                    .map(LlmProxyDetail.PrimaryOwner::id)
                    .orElse(null);
            // owner is null when the API has no primary owner.
            built = new ProviderLinkScope(
                    new ProviderViewer(owner, false), () -> heldBy(apiId, ctx.getEnvironmentId()));
            scope.set(built);
        }
        return built;
    }

    /** The managed providers the stored proxy already links. */
    private Set<UUID> heldBy(String apiId, String environmentId) {
        return proxyRepository
                .findById(apiId, environmentId)
                .map(proxy -> proxy.providers().stream()
                        .filter(LlmProvider.Managed.class::isInstance)
                        .map(provider -> ((LlmProvider.Managed) provider).providerId())
                        .collect(Collectors.toSet()))
                .orElse(Set.of());
    }

    /**
     * Same request format, except that an OpenAI-compatible provider also answers to an OpenAI
     * endpoint.
     */
    private static boolean callsTheSameApi(Provider provider, LlmProvider.Inline endpoint) {
        // A provider whose request format cannot be determined never matches.
        return ManagedLlmProviderResolutionDomainService.requestFormatOf(provider)
                .filter(format -> format == endpoint.provider()
                        || (format == LlmRequestFormat.OPEN_AI_COMPATIBLE
                                && endpoint.provider() == LlmRequestFormat.OPEN_AI))
                .isPresent();
    }

    /** Whether the endpoint references credentials and all of them exist in this environment. */
    private boolean referencesOnlyThisEnvironment(LlmProvider.Inline endpoint, String environmentId) {
        Set<UUID> named = CredentialReference.credentialIdsIn(endpoint.authentication());
        // An empty credential set returns false, so such an endpoint is still re-pointed rather
        // than skipped.
        return !named.isEmpty()
                && named.stream().allMatch(id -> authProfiles.findById(environmentId, id).isPresent());
    }

    /**
     * The endpoint as a managed provider on the target, named after the target's inventory models, or
     * empty when any of its models is missing there; missing models are added to {@code missingModels}.
     */
    private static Optional<LlmProvider.Managed> managedOn(
            Provider target, LlmProvider.Inline endpoint, List<String> missingModels) {
        boolean complete = true;
        List<LlmProvider.Managed.Model> models = new ArrayList<>();
        for (LlmModel deployed : endpoint.models()) {
            Optional<ProviderModel> inventoryModel = inventoryModelOf(target, deployed);
            if (inventoryModel.isEmpty()) {
                // Recorded as "providerSlug/modelName", e.g. "my-openai/gpt-4o".
                missingModels.add(target.slug() + "/" + deployed.name());
                complete = false;
                continue;
            }
            String name = inventoryModel.get().name();
            // The comparison is case-sensitive. A deployed "GPT-4o" resolved to inventory "gpt-4o"
            // counts as resolved under another name.
            boolean addedByResolution = !deployed.name().equals(name);
            List<String> aliases = deployed.aliases().stream()
                    // When resolved under another name, drop the alias that equals the inventory name.
                    .filter(alias -> !addedByResolution || !alias.equalsIgnoreCase(name))
                    .toList();
            models.add(new LlmProvider.Managed.Model(name, aliases, deployed.parametersOverride()));
        }
        return complete
                ? Optional.of(new LlmProvider.Managed(target.id(), models, endpoint.governance()))
                : Optional.empty();
    }

    /**
     * The target's model for a deployed model: by upstream model id first, otherwise by name or alias,
     * ignoring case.
     */
    private static Optional<ProviderModel> inventoryModelOf(Provider target, LlmModel deployed) {
        // The upstream-id match is exact and case-sensitive and takes precedence. Name and alias
        // matches ignore case. The first model in inventory order wins.
        Optional<ProviderModel> byUpstreamId = target.models().stream()
                .filter(model -> target.connection().modelIdOf(model.upstreamName()).equals(deployed.name()))
                .findFirst();
        return byUpstreamId.isPresent()
                ? byUpstreamId
                : target.models().stream()
                        .filter(model -> model.name().equalsIgnoreCase(deployed.name())
                                || deployed.aliases().stream().anyMatch(alias -> alias.equalsIgnoreCase(model.name())))
                        .findFirst();
    }

    /**
     * The draft's providers with each re-pointed endpoint replaced by its managed provider; other
     * endpoints keep the adopted proxy's stored provider of the same routing name, unless that one is a
     * credential-referencing inline endpoint.
     */
    private List<LlmProvider> providersOf(
            LlmProxyDetail draft,
            LlmProxyDetail adopted,
            Map<String, LlmProvider.Managed> repointed,
            String environmentId) {
        // The first stored provider per routing name wins.
        Map<String, LlmProvider> storedByRoutingName = new HashMap<>();
        for (LlmProvider stored : adopted.providers()) {
            String routingName = routingNameOf(stored, environmentId);
            // A null routing name is skipped. That happens when a stored managed provider no
            // longer exists in this environment.
            if (routingName != null) storedByRoutingName.putIfAbsent(routingName, stored);
        }
        List<LlmProvider> providers = new ArrayList<>();
        for (LlmProvider provider : draft.providers()) {
            String routingName = routingNameOf(provider, environmentId);
            // Priority is: the re-pointed managed provider, then the still-valid stored provider,
            // then the draft's own entry.
            if (routingName != null && repointed.containsKey(routingName)) {
                providers.add(repointed.get(routingName));
            } else if (routingName != null
                    && storedByRoutingName.get(routingName) instanceof LlmProvider stored
                    && !isStale(stored)) {
                providers.add(stored);
            } else {
                providers.add(provider);
            }
        }
        return providers;
    }

    /**
     * A stored inline endpoint that references credentials would bring back exactly what is being
     * re-pointed, so it is not reused.
     */
    private static boolean isStale(LlmProvider stored) {
        return stored instanceof LlmProvider.Inline inline
                && CredentialReference.isReferencedIn(inline.authentication());
    }

    /**
     * Null when a managed provider's id no longer resolves in this environment. Such an entry is
     * then kept as it is in the draft.
     */
    private @Nullable String routingNameOf(LlmProvider provider, String environmentId) {
        return switch (provider) {
            case LlmProvider.Inline inline -> LlmProviderRoutingName.of(inline);
            case LlmProvider.Catalog catalog -> LlmProviderRoutingName.of(catalog);
            case LlmProvider.Managed managed -> providerRepository
                    .findById(environmentId, managed.providerId())
                    .map(LlmProviderRoutingName::of)
                    .orElse(null);
        };
    }
}
