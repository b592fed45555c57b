package com.mineza.gamma.module.aim.core.ai_workspace.domain_service;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceProxyNotRolledBackException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.WorkspaceModelNotFoundException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.WorkspaceModelsAddedConcurrentlyException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.WorkspaceProviderKeyMismatchException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.WorkspaceProviderKindMismatchException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.WorkspaceProviderModelsChangedException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspace;
import com.mineza.gamma.module.aim.core.ai_workspace.model.ProviderTrail;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceGovernance;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimWriterPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceAuditPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.DefaultLlmProxyProvisionerPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.WorkspaceAssetDeploymentPort;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProviderValidationDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyAdoptionDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyProvidersWriteDomainService;
import com.mineza.gamma.module.aim.core.llm.model.LlmModel;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;

import io.gravitee.apim.core.DomainService;
import io.gravitee.definition.model.v4.ApiType;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

/**
 * Writes AI Workspace models as providers of the workspace's default LLM
 * proxy. The proxy is created with the first models and deleted once its last
 * provider is removed. Edits to an existing proxy go through
 * {@link LlmProxyAdoptionDomainService#ensureAdopted} and the providers write
 * service, and are audited per model or provider.
 */
@DomainService
@RequiredArgsConstructor
public class AiWorkspaceModelWriteDomainService {

    private static final Logger log = NodeLoggerFactory.getLogger(AiWorkspaceModelWriteDomainService.class);

    private final AiWorkspaceApimReaderPort reader;
    private final AiWorkspaceAuditPort audit;
    private final AiWorkspaceApimWriterPort apimWriter;
    private final DefaultLlmProxyProvisionerPort proxyProvisioner;
    private final LlmProxyAdoptionDomainService adoption;
    private final LlmProxyProvidersWriteDomainService providersWrite;
    private final WorkspaceAssetDeploymentPort assetDeployments;

    /**
     * The providers of the workspace's attached proxy. Empty while the
     * workspace has no proxy yet.
     */
    public List<LlmProvider> listModels(ExecutionContext ctx, AiWorkspace workspace) {
        // Reads the current intent without adopting, so listing never modifies the proxy.
        return reader
            .findDefaultLlmProxyId(ctx, workspace.id())
            .map(proxyId -> adoption.currentIntent(proxyId, ctx).providers())
            .orElse(List.of());
    }

    /** Adds one model as a provider on the workspace's proxy. */
    public List<LlmProvider> addModel(ExecutionContext ctx, String userId, AiWorkspace workspace, LlmProvider provider) {
        return addModels(ctx, userId, workspace, List.of(provider));
    }

    /**
     * Adds models in one batch. The first batch on a workspace creates the proxy;
     * later batches adopt the existing proxy and merge into its providers.
     */
    public List<LlmProvider> addModels(
        ExecutionContext ctx,
        String userId,
        AiWorkspace workspace,
        List<LlmProvider> providers
    ) {
        // Every submitted provider is validated before any read or write, so one invalid provider
        // stops the whole batch with nothing written.
        providers.forEach(LlmProviderValidationDomainService::validate);
        Optional<String> attachedProxyId = reader.findDefaultLlmProxyId(ctx, workspace.id());
        if (attachedProxyId.isEmpty()) {
            // Folding onto an empty list also merges duplicate keys within the batch. For example,
            // two inline "openai" entries with models a and b become one provider with [a, b].
            return provisionFirstProxy(ctx, userId, workspace, foldMerge(List.of(), providers));
        }
        String proxyId = attachedProxyId.get();
        // Adoption comes before the merge so new models fold onto the providers of the adopted
        // proxy.
        LlmProxyDetail proxy = adoption.ensureAdopted(proxyId, ctx, userId);
        List<LlmProvider> merged = foldMerge(proxy.providers(), providers);
        List<LlmProvider> written = applyProviders(ctx, userId, workspace.id(), proxy, merged);
        // One audit entry per submitted model key, taken from the submission rather than from the
        // merged result.
        recordModelsAdded(ctx, userId, workspace.id(), providers);
        return written;
    }

    /**
     * Removes one model from the matching provider; emptying the last model
     * removes the provider, emptying the last provider detaches and deletes the
     * proxy. Providers with other keys are left untouched.
     */
    public List<LlmProvider> removeModel(
        ExecutionContext ctx,
        String userId,
        AiWorkspace workspace,
        String providerKey,
        String modelKey
    ) {
        String aiWorkspaceId = workspace.id();
        String proxyId = reader
            .findDefaultLlmProxyId(ctx, aiWorkspaceId)
            .orElseThrow(() -> new WorkspaceModelNotFoundException(providerKey, modelKey));
        List<LlmProvider> current = adoption.currentIntent(proxyId, ctx).providers();
        List<LlmProvider> remaining = removeModelKey(current, providerKey, modelKey);
        // Works because withoutModel rebuilds a provider with equal fields when no model name
        // matches, so value equality with the current list means nothing was removed.
        if (remaining.equals(current)) {
            // nothing matched the provider and model keys
            throw new WorkspaceModelNotFoundException(providerKey, modelKey);
        }
        // Looked up in the list before removal because request keys may differ in case from the
        // stored ones for catalog and managed providers. The audit then records the stored
        // spelling, falling back to the request's when nothing matches.
        Optional<LlmProvider> storedProvider = current.stream().filter(provider -> hasKey(provider, providerKey)).findFirst();
        String storedKey = storedProvider.map(AiWorkspaceModelWriteDomainService::providerKey).orElse(providerKey);
        String storedModelKey = storedProvider.map(provider -> storedModelKey(provider, modelKey)).orElse(modelKey);
        // The detach comes before the delete so the workspace never points at a deleted proxy.
        // This path skips ensureAdopted because the proxy is discarded.
        if (remaining.isEmpty()) {
            // No LLM proxy without providers: detach from the workspace and
            // delete it.
            apimWriter.detachApi(aiWorkspaceId, proxyId, ctx, userId);
            proxyProvisioner.delete(proxyId, ctx, userId);
            audit.modelRemoved(ctx, userId, aiWorkspaceId, storedKey, storedModelKey);
            return List.of();
        }
        // Adoption happens only on this path, where the proxy is kept and written.
        List<LlmProvider> written = applyProviders(ctx, userId, aiWorkspaceId, adoption.ensureAdopted(proxyId, ctx, userId), remaining);
        // Audited only after the write returns, so a failed write leaves no removal entry.
        audit.modelRemoved(ctx, userId, aiWorkspaceId, storedKey, storedModelKey);
        return written;
    }

    /**
     * Replaces one provider. Rejected when the submission changes the
     * provider's kind or the set of models it exposes. A catalog submission
     * without credentials keeps the stored ones.
     */
    public List<LlmProvider> replaceProvider(
        ExecutionContext ctx,
        String userId,
        AiWorkspace workspace,
        String providerKey,
        LlmProvider incoming
    ) {
        // Checked before any lookup, so a body whose key disagrees with the path fails without
        // touching the proxy. Non-inline keys match case-insensitively here.
        if (!hasKey(incoming, providerKey)) {
            throw new WorkspaceProviderKeyMismatchException(providerKey(incoming), providerKey);
        }
        String proxyId = reader
            .findDefaultLlmProxyId(ctx, workspace.id())
            .orElseThrow(() -> new WorkspaceModelNotFoundException(providerKey));
        List<LlmProvider> current = adoption.currentIntent(proxyId, ctx).providers();
        LlmProvider existing = current
            .stream()
            .filter(provider -> hasKey(provider, providerKey))
            .findFirst()
            .orElseThrow(() -> new WorkspaceModelNotFoundException(providerKey));
        // Runs before the credentials are carried over. It also guarantees both providers are the
        // same kind, so withKeptCredentials only has to handle catalog on both sides.
        requireSameModels(existing, incoming);
        LlmProvider replacement = withKeptCredentials(existing, incoming);
        List<LlmProvider> updated = current
            .stream()
            .map(provider -> hasKey(provider, providerKey) ? replacement : provider)
            .toList();
        // Validated after the stored credentials are carried over, so the validated providers are
        // the ones that are written.
        updated.forEach(LlmProviderValidationDomainService::validate);
        List<LlmProvider> written = applyProviders(ctx, userId, workspace.id(), adoption.ensureAdopted(proxyId, ctx, userId), updated);
        // The key comes from the stored provider, so the audit uses the stored spelling.
        audit.providerUpdated(ctx, userId, workspace.id(), providerKey(existing), trailOf(existing), trailOf(replacement));
        return written;
    }

    /** Batch-writes providers through the providers write service with the rollout from {@link #rolloutOf}. */
    private List<LlmProvider> applyProviders(
        ExecutionContext ctx,
        String userId,
        String aiWorkspaceId,
        LlmProxyDetail proxy,
        List<LlmProvider> providers
    ) {
        return providersWrite.write(proxy, providers, rolloutOf(ctx, aiWorkspaceId, proxy.id()), ctx, userId).providers();
    }

    /** DRAFT when the workspace governs the products claiming the proxy, DEPLOY_NOW otherwise. */
    private LlmProxyProvidersWriteDomainService.Rollout rolloutOf(ExecutionContext ctx, String aiWorkspaceId, String proxyId) {
        // A proxy that no product claims yields an empty claim set rather than a missing entry.
        Set<String> claims = assetDeployments.claimingProductIds(ctx, Set.of(proxyId)).getOrDefault(proxyId, Set.of());
        // The rollout is worked out on every write, so a claim added between writes changes how
        // the next write is rolled out.
        return WorkspaceGovernance.governs(aiWorkspaceId, claims)
            ? LlmProxyProvidersWriteDomainService.Rollout.DRAFT
            : LlmProxyProvidersWriteDomainService.Rollout.DEPLOY_NOW;
    }

    /** A replacement must keep the provider's kind and its exact model set, without duplicates. */
    private static void requireSameModels(LlmProvider existing, LlmProvider incoming) {
        if (existing.getClass() != incoming.getClass()) {
            throw new WorkspaceProviderKindMismatchException(providerKey(existing));
        }
        List<String> stored = modelKeysOf(existing);
        List<String> edited = modelKeysOf(incoming);
        // Model keys are compared as exact strings, and order does not matter. With stored [a, b],
        // the edit [b, a] passes, while [a, a, b] (duplicate) and [a] (changed set) are rejected.
        if (edited.size() != new HashSet<>(edited).size() || !new HashSet<>(stored).equals(new HashSet<>(edited))) {
            throw new WorkspaceProviderModelsChangedException(providerKey(existing));
        }
    }

    /** A catalog replacement without credentials keeps the stored ones. */
    private static LlmProvider withKeptCredentials(LlmProvider existing, LlmProvider incoming) {
        // Only catalog-to-catalog replacements can inherit credentials; every other kind is taken
        // as submitted.
        if (existing instanceof LlmProvider.Catalog stored && incoming instanceof LlmProvider.Catalog replacement) {
            return replacement.credentials().isEmpty()
                ? new LlmProvider.Catalog(
                      replacement.catalogSourceId(),
                      stored.credentials(),
                      replacement.models(),
                      replacement.governance()
                  )
                : replacement;
        }
        return incoming;
    }

    /** Audit trail form of a provider: its models and governance. */
    static ProviderTrail trailOf(LlmProvider provider) {
        List<ProviderTrail.ModelTrail> models = switch (provider) {
            // Catalog models have no name, so their catalog id string stands in for one in the
            // trail.
            case LlmProvider.Inline inline -> inline
                .models()
                .stream()
                .map(model -> new ProviderTrail.ModelTrail(model.name(), model.aliases(), model.parametersOverride()))
                .toList();
            case LlmProvider.Catalog catalog -> catalog
                .models()
                .stream()
                .map(model ->
                    new ProviderTrail.ModelTrail(model.catalogId().toString(), model.aliases(), model.parametersOverride())
                )
                .toList();
            case LlmProvider.Managed managed -> managed
                .models()
                .stream()
                .map(model -> new ProviderTrail.ModelTrail(model.name(), model.aliases(), model.parametersOverride()))
                .toList();
        };
        return new ProviderTrail(models, provider.governance());
    }

    /** Records an audit entry for each submitted model. */
    private void recordModelsAdded(ExecutionContext ctx, String userId, String aiWorkspaceId, List<LlmProvider> providers) {
        providers.forEach(provider ->
            modelKeysOf(provider).forEach(modelKey ->
                audit.modelAdded(ctx, userId, aiWorkspaceId, providerKey(provider), modelKey)
            )
        );
    }

    /** The addressing keys of the models a provider offers, in entry order. */
    private static List<String> modelKeysOf(LlmProvider provider) {
        return switch (provider) {
            case LlmProvider.Inline inline -> inline.models().stream().map(LlmModel::name).toList();
            case LlmProvider.Catalog catalog -> catalog
                .models()
                .stream()
                .map(model -> model.catalogId().toString())
                .toList();
            case LlmProvider.Managed managed -> managed
                .models()
                .stream()
                .map(LlmProvider.Managed.Model::name)
                .toList();
        };
    }

    /**
     * Creates the workspace's first LLM proxy from the submitted providers,
     * attaches it to the workspace and rolls it back when the attach fails or
     * when another proxy was attached first by a concurrent request.
     */
    private List<LlmProvider> provisionFirstProxy(
        ExecutionContext ctx,
        String userId,
        AiWorkspace workspace,
        List<LlmProvider> providers
    ) {
        String aiWorkspaceId = workspace.id();
        // The proxy is created together with the providers, so a successful attach needs no
        // separate provider write.
        String proxyId = proxyProvisioner.provision(
            workspace.name(),
            workspace.version(),
            workspace.description(),
            workspace.tags(),
            providers,
            ctx,
            userId
        );
        try {
            apimWriter.attachApi(aiWorkspaceId, proxyId, ctx, userId);
        } catch (RuntimeException e) {
            log.warn(
                "Attaching LLM proxy {} to AI Workspace {} failed — rolling the proxy back",
                proxyId,
                aiWorkspaceId,
                e
            );
            // The attach failed, so there is nothing to detach; only the new proxy is deleted. A
            // failing delete is recorded as suppressed on the attach failure.
            try {
                proxyProvisioner.delete(proxyId, ctx, userId);
            } catch (RuntimeException rollbackEx) {
                // the attach failure stays the thrown cause
                e.addSuppressed(rollbackEx);
            }
            throw e;
        }
        boolean kept;
        try {
            kept = comesFirst(ctx, aiWorkspaceId, proxyId);
        } catch (RuntimeException e) {
            // A failing check is treated like a lost race: the attached proxy is undone and the
            // check failure is the cause.
            throw rollBackAttachedProxy(aiWorkspaceId, proxyId, ctx, userId, e);
        }
        if (!kept) {
            throw rollBackAttachedProxy(
                aiWorkspaceId,
                proxyId,
                ctx,
                userId,
                new WorkspaceModelsAddedConcurrentlyException(aiWorkspaceId)
            );
        }
        // The first batch writes no modelAdded audit entries; only the later-batch path records
        // them.
        return providers;
    }

    /**
     * Undoes an attach: detach, then delete the proxy. Returns the original
     * cause when both succeed; otherwise logs the failure and returns an
     * exception telling whether the proxy is still attached or only detached.
     */
    private RuntimeException rollBackAttachedProxy(
        String aiWorkspaceId,
        String proxyId,
        ExecutionContext ctx,
        String userId,
        RuntimeException origin
    ) {
        // Set only after the detach returns, so a failing delete reports the proxy as detached but
        // not deleted, while a failing detach reports it as still attached.
        boolean detached = false;
        try {
            apimWriter.detachApi(aiWorkspaceId, proxyId, ctx, userId);
            detached = true;
            proxyProvisioner.delete(proxyId, ctx, userId);
            // Returned rather than thrown so every caller writes "throw rollBack...", keeping the
            // compiler aware that the method never returns normally.
            return origin;
        } catch (RuntimeException rollbackEx) {
            log.debug("Rolling back LLM proxy {} of AI Workspace {} failed", proxyId, aiWorkspaceId, rollbackEx);
            AiWorkspaceProxyNotRolledBackException leftBehind = detached
                ? AiWorkspaceProxyNotRolledBackException.detachedNotDeleted(aiWorkspaceId, proxyId, origin)
                : AiWorkspaceProxyNotRolledBackException.stillAttached(aiWorkspaceId, proxyId, origin);
            leftBehind.addSuppressed(rollbackEx);
            return leftBehind;
        }
    }

    /** Whether the proxy has the smallest id among the workspace's attached LLM proxies (or none are listed). */
    private boolean comesFirst(ExecutionContext ctx, String aiWorkspaceId, String proxyId) {
        // Ids are compared as plain strings, so the lexicographically smallest attached id wins.
        // When two first batches race, both provision and attach a proxy; each checks here, and
        // only the one holding the smallest id keeps its proxy. An empty listing counts as kept,
        // so a read that does not yet show the attach never rolls back.
        List<String> attached = reader.findAssetIdsOfKind(ctx, aiWorkspaceId, ApiType.LLM_PROXY).stream().sorted().toList();
        return attached.isEmpty() || attached.getFirst().equals(proxyId);
    }

    /**
     * Folds providers onto the current set in first-occurrence position: a
     * provider with the same key merges its models, another key appends, and
     * mixing provider kinds under one key is rejected.
     */
    private static List<LlmProvider> foldMerge(List<LlmProvider> base, List<LlmProvider> providers) {
        List<LlmProvider> merged = base;
        for (LlmProvider provider : providers) {
            merged = mergeProvider(merged, provider);
        }
        return merged;
    }

    static List<LlmProvider> mergeProvider(List<LlmProvider> current, LlmProvider incoming) {
        // The LinkedHashMap keeps providers in first-occurrence order, and a new key is appended
        // at the end. Keys are grouped here by exact string.
        Map<String, LlmProvider> byKey = new LinkedHashMap<>();
        for (LlmProvider provider : current) {
            byKey.put(providerKey(provider), provider);
        }
        byKey.merge(providerKey(incoming), incoming, AiWorkspaceModelWriteDomainService::mergeModels);
        // The result is an immutable copy, so callers cannot change the merged list.
        return List.copyOf(byKey.values());
    }

    private static LlmProvider mergeModels(LlmProvider existing, LlmProvider incoming) {
        // Two kinds under one key are rejected, which also makes the casts below safe.
        if (existing.getClass() != incoming.getClass()) {
            throw new WorkspaceProviderKindMismatchException(
                providerKey(existing),
                existing.getClass().getSimpleName(),
                incoming.getClass().getSimpleName()
            );
        }
        return switch (existing) {
            case LlmProvider.Inline inline -> {
                LlmProvider.Inline incomingInline = (LlmProvider.Inline) incoming;
                // Existing models keep their position and incoming ones are appended. Apart from
                // models, every field of the existing provider is kept, so a submission cannot
                // change its target, authentication or governance.
                ArrayList<LlmModel> models = new ArrayList<>(inline.models());
                incomingInline
                    .models()
                    .stream()
                    // an existing model with the same name wins
                    .filter(model -> models.stream().noneMatch(m -> m.name().equals(model.name())))
                    .forEach(models::add);
                yield new LlmProvider.Inline(
                    inline.entityId(),
                    inline.name(),
                    inline.provider(),
                    inline.target(),
                    inline.authentication(),
                    List.copyOf(models),
                    inline.governance(),
                    inline.providerConfiguration()
                );
            }
            case LlmProvider.Catalog catalog -> {
                LlmProvider.Catalog incomingCatalog = (LlmProvider.Catalog) incoming;
                ArrayList<LlmProvider.Catalog.Model> models = new ArrayList<>(catalog.models());
                incomingCatalog
                    .models()
                    .stream()
                    .filter(model -> models.stream().noneMatch(m -> m.catalogId().equals(model.catalogId())))
                    .forEach(models::add);
                yield new LlmProvider.Catalog(
                    catalog.catalogSourceId(),
                    // a submission without credentials keeps the stored ones
                    !incomingCatalog.credentials().isEmpty() ? incomingCatalog.credentials() : catalog.credentials(),
                    List.copyOf(models),
                    catalog.governance()
                );
            }
            case LlmProvider.Managed managed -> {
                LlmProvider.Managed incomingManaged = (LlmProvider.Managed) incoming;
                ArrayList<LlmProvider.Managed.Model> models = new ArrayList<>(managed.models());
                incomingManaged
                    .models()
                    .stream()
                    .filter(model -> models.stream().noneMatch(m -> m.name().equalsIgnoreCase(model.name())))
                    .forEach(models::add);
                yield new LlmProvider.Managed(managed.providerId(), List.copyOf(models), managed.governance());
            }
        };
    }

    /**
     * Strips one model from the provider with the given key, dropping the
     * provider when it was its last model; providers with other keys pass through.
     */
    static List<LlmProvider> removeModelKey(List<LlmProvider> providers, String providerKey, String modelKey) {
        ArrayList<LlmProvider> remaining = new ArrayList<>();
        for (LlmProvider provider : providers) {
            if (!hasKey(provider, providerKey)) {
                remaining.add(provider);
                continue;
            }
            // A null from withoutModel means the provider lost its last model, so it is dropped
            // from the list.
            LlmProvider stripped = withoutModel(provider, modelKey);
            if (stripped != null) {
                remaining.add(stripped);
            }
        }
        return List.copyOf(remaining);
    }

    /** The stored form of the removed model's key — catalog and managed keys match case-insensitively. */
    private static String storedModelKey(LlmProvider provider, String modelKey) {
        Stream<String> stored = switch (provider) {
            case LlmProvider.Inline inline -> inline.models().stream().map(LlmModel::name).filter(modelKey::equals);
            case LlmProvider.Catalog catalog -> catalog
                .models()
                .stream()
                .map(model -> model.catalogId().toString())
                .filter(modelKey::equalsIgnoreCase);
            case LlmProvider.Managed managed -> managed
                .models()
                .stream()
                .map(LlmProvider.Managed.Model::name)
                .filter(modelKey::equalsIgnoreCase);
        };
        // Falls back to the requested key when no stored model matches.
        return stored.findFirst().orElse(modelKey);
    }

    private static LlmProvider withoutModel(LlmProvider provider, String modelKey) {
        return switch (provider) {
            case LlmProvider.Inline inline -> {
                List<LlmModel> models = inline.models().stream().filter(model -> !model.name().equals(modelKey)).toList();
                // Inline model names match exactly; catalog ids and managed names below match
                // ignoring case, in line with hasKey.
                yield models.isEmpty()
                    ? null
                    : new LlmProvider.Inline(
                          inline.entityId(),
                          inline.name(),
                          inline.provider(),
                          inline.target(),
                          inline.authentication(),
                          models,
                          inline.governance(),
                          inline.providerConfiguration()
                      );
            }
            case LlmProvider.Catalog catalog -> {
                List<LlmProvider.Catalog.Model> models = catalog
                    .models()
                    .stream()
                    .filter(model -> !model.catalogId().toString().equalsIgnoreCase(modelKey))
                    .toList();
                yield models.isEmpty()
                    ? null
                    : new LlmProvider.Catalog(catalog.catalogSourceId(), catalog.credentials(), models, catalog.governance());
            }
            case LlmProvider.Managed managed -> {
                List<LlmProvider.Managed.Model> models = managed
                    .models()
                    .stream()
                    .filter(model -> !model.name().equalsIgnoreCase(modelKey))
                    .toList();
                yield models.isEmpty() ? null : new LlmProvider.Managed(managed.providerId(), models, managed.governance());
            }
        };
    }

    /** Inline providers match their key exactly, the other kinds case-insensitively. */
    static boolean hasKey(LlmProvider provider, String key) {
        return provider instanceof LlmProvider.Inline ? providerKey(provider).equals(key) : providerKey(provider).equalsIgnoreCase(key);
    }

    /** A provider's key: its name (inline), catalog source id (catalog) or provider id (managed). */
    static String providerKey(LlmProvider provider) {
        return switch (provider) {
            case LlmProvider.Inline inline -> inline.name();
            case LlmProvider.Catalog catalog -> catalog.catalogSourceId().toString();
            case LlmProvider.Managed managed -> managed.providerId().toString();
        };
    }
}
