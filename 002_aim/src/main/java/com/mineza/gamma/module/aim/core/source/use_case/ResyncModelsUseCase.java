/*
 * Loads every source the repository returns for the "llm.provider." argument, page by page. It
 * resyncs each one through the model provider registry and adds up the per-source counts into one
 * ModelResyncResult. Sources whose kind has no registry template are counted rather than resynced.
 * A failure in one source is counted and does not stop the others.
 */
package com.mineza.gamma.module.aim.core.source.use_case;

import com.mineza.gamma.module.aim.core.source.model.ModelResyncResult;
import com.mineza.gamma.module.aim.core.source.model.Source;
import com.mineza.gamma.module.aim.core.source.port.repository.SourceRepository;
import com.mineza.gamma.module.aim.core.source.port.service_provider.ModelProviderRegistry;

import io.gravitee.apim.core.UseCase;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

/** Resyncs the imported models of every LLM provider source of an environment and sums the counts. */
@UseCase
@AllArgsConstructor
public class ResyncModelsUseCase {

    /**
     * The number of sources requested per repository page.
     */
    private static final int PAGE_SIZE = 100;

    private final SourceRepository sourceRepository;
    private final ModelProviderRegistry modelProviderRegistry;

    public Output execute(Input input) {
        List<Source> sources = new ArrayList<>();
        // Pages start at 1. The loop stops on an empty page or once the collected count reaches
        // the reported total. For example, a total of 250 reads pages 1 to 3 (100, 100, 50) and
        // stops at 250 >= 250. The empty-page check also ends the loop if the total ever grows
        // while pages are read.
        for (int page = 1; ; page++) {
            var found = sourceRepository.findAll(input.environmentId(), "llm.provider.", page, PAGE_SIZE);
            sources.addAll(found.content());
            if (found.content().isEmpty() || sources.size() >= found.totalElements()) {
                break;
            }
        }
        int updated = 0, unchanged = 0, notInRegistry = 0, newAvailable = 0, providersRemoved = 0, failed = 0;
        for (Source source : sources) {
            // A source kind with no template adds one to providersRemoved and is skipped without
            // calling resyncModels.
            if (!modelProviderRegistry.hasTemplate(source.sourceKind())) {
                providersRemoved++;
                continue;
            }
            try {
                // Each counter adds the source's own counts, so the result sums over all sources.
                var r = modelProviderRegistry.resyncModels(input.environmentId(), source.id());
                updated += r.updated();
                unchanged += r.unchanged();
                notInRegistry += r.notInRegistry();
                newAvailable += r.newAvailable();
                providersRemoved += r.providersRemoved();
                failed += r.failed();
            } catch (RuntimeException e) {
                failed++;
            }
        }
        return new Output(new ModelResyncResult(updated, unchanged, notInRegistry, newAvailable, providersRemoved, failed));
    }

    public record Input(String environmentId) {}

    public record Output(ModelResyncResult result) {}
}
