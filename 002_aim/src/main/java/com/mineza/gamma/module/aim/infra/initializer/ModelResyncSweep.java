package com.mineza.gamma.module.aim.infra.initializer;

import com.mineza.gamma.module.aim.catalog.imports.ModelResyncResult;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.core.source.use_case.ResyncModelsUseCase;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.List;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Runs the model resync across every environment that holds an import of an LLM-provider source kind
 * ({@code llm.provider.<provider>}). Shared by the boot initializer ({@link ModelAutoResyncInitializer}) and the
 * periodic refresh scheduler ({@link ModelRefreshScheduler}), so the logic is reused rather than duplicated.
 */
@Component
public class ModelResyncSweep {

    private static final Logger log = NodeLoggerFactory.getLogger(ModelResyncSweep.class);

    private final CatalogSourceRepository catalogSourceRepository;
    private final ResyncModelsUseCase resyncModelsUseCase;

    public ModelResyncSweep(CatalogSourceRepository catalogSourceRepository, ResyncModelsUseCase resyncModelsUseCase) {
        this.catalogSourceRepository = catalogSourceRepository;
        this.resyncModelsUseCase = resyncModelsUseCase;
    }

    /**
     * totals sums all environments. sweptEnvironments counts only environments whose resync
     * returned; each one that threw adds 1 to failed instead.
     */
    public record SweepOutcome(ModelResyncResult totals, int sweptEnvironments) {}

    /** Resyncs imported models in every environment that has an LLM-provider import; never throws (errors are logged per env). */
    public SweepOutcome sweep() {
        int updated = 0;
        int unchanged = 0;
        int notInRegistry = 0;
        int newAvailable = 0;
        int providersRemoved = 0;
        int failed = 0;
        int sweptEnvironments = 0;

        try {
            // Environments are resynced one after another on the caller's thread, so sweep time
            // grows with the number of environments.
            for (String environmentId : providerEnvironments()) {
                try {
                    // The use-case result is copied field by field into the catalog result type
                    // before it is summed.
                    var core = resyncModelsUseCase.execute(new ResyncModelsUseCase.Input(environmentId)).result();
                    var result = new ModelResyncResult(
                            core.updated(),
                            core.unchanged(),
                            core.notInRegistry(),
                            core.newAvailable(),
                            core.providersRemoved(),
                            core.failed()
                    );
                    updated += result.updated();
                    unchanged += result.unchanged();
                    notInRegistry += result.notInRegistry();
                    newAvailable += result.newAvailable();
                    providersRemoved += result.providersRemoved();
                    failed += result.failed();
                    sweptEnvironments++;
                } catch (RuntimeException e) {
                    // One broken environment must not stop the rest of the sweep.
                    failed++;
                    log.warn("Model resync failed for environment {}, skipping", environmentId, e);
                }
            }
        } catch (RuntimeException e) {
            // A failure to enumerate environments must not crash boot or the scheduler tick.
            log.error("Model resync sweep failed; leaving imported models untouched", e);
        }

        // If listing environments throws, every count is zero. That looks the same as having no
        // provider imports, except for the error log.
        return new SweepOutcome(
                new ModelResyncResult(updated, unchanged, notInRegistry, newAvailable, providersRemoved, failed),
                sweptEnvironments
        );
    }

    /** Environments that own at least one catalog entry of a provider source kind. */
    private List<String> providerEnvironments() {
        // The trailing dot limits the match to kinds under "llm.provider.".
        return catalogSourceRepository.environmentIdsBySourceKindPrefix("llm.provider.");
    }
}
