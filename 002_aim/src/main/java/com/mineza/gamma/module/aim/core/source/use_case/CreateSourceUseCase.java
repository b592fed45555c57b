/*
 * Creates a source without duplicating it. The submitted definition is first checked and
 * re-resolved. The environment's sources of the same kind are then scanned for one with the same
 * identity. A match is returned with created=false, after saving any newly learned instance
 * values; otherwise a new source with a random UUID is saved and returned with created=true.
 */
package com.mineza.gamma.module.aim.core.source.use_case;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.source.domain_service.SourceDefinitionDomainService;
import com.mineza.gamma.module.aim.core.source.model.ApimApiSourceDef;
import com.mineza.gamma.module.aim.core.source.model.AzureFoundrySourceDef;
import com.mineza.gamma.module.aim.core.source.model.McpGatewaySourceDef;
import com.mineza.gamma.module.aim.core.source.model.Source;
import com.mineza.gamma.module.aim.core.source.model.SourceDefinition;
import com.mineza.gamma.module.aim.core.source.port.repository.SourceRepository;

import io.gravitee.apim.core.UseCase;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class CreateSourceUseCase {

    /**
     * Number of sources fetched per page while scanning for an equivalent.
     */
    private static final int PAGE_SIZE = 100;

    private final SourceRepository sourceRepository;
    private final SourceDefinitionDomainService definitions;

    public Output execute(Input input) {
        // Rebinding input means every later step, the equivalence check and the saved definition
        // included, sees the checked definition with its resolved APIM API name. A null stored
        // definition marks a create, so an APIM API reference is always resolved against the
        // viewer.
        input =
            new Input(
                input.environmentId(),
                input.organizationId(),
                input.sourceKind(),
                definitions.checked(input.organizationId(), input.environmentId(), null, input.definition(), input.viewer()),
                input.viewer()
            );
        var existing = findEquivalent(input);
        if (existing.isPresent()) {
            // Created stays false even when applyNewReads wrote an update to the existing source.
            return new Output(applyNewReads(existing.get(), input.definition()), false);
        }

        // One timestamp is used for both dates, so a new source starts with creationDate equal to
        // updateDate.
        var now = Instant.now();
        var created = new Source(
            UUID.randomUUID().toString(),
            input.sourceKind(),
            input.environmentId(),
            input.organizationId(),
            now,
            now,
            input.definition()
        );
        return new Output(sourceRepository.save(created), true);
    }

    // Scans the environment's sources for one of the same kind and definition identity.
    // Only the fields that make up a source's identity are compared: per-instance values
    // (e.g. the Azure inference endpoint) do not make two sources different. For APIM
    // sources, the apiId is the identity.
    private Optional<Source> findEquivalent(Input input) {
        // Counts sources read over all pages; with 250 sources at 100 per page the scan stops
        // after page 3, once 100+100+50 reaches totalElements.
        long seen = 0;
        int pageNumber = 1;
        while (true) {
            var page = sourceRepository.findAll(input.environmentId(), input.sourceKind(), pageNumber, PAGE_SIZE);
            // Kind is checked again in memory on top of the repository filter.
            var match = page
                .content()
                .stream()
                .filter(source -> input.sourceKind().equals(source.sourceKind()))
                .filter(source -> definitionsMatch(source.definition(), input.definition()))
                .findFirst();
            if (match.isPresent()) {
                return match;
            }
            seen += page.content().size();
            // An empty page also ends the scan, so a totalElements larger than what the pages
            // return cannot keep it looping.
            if (page.content().isEmpty() || seen >= page.totalElements()) {
                return Optional.empty();
            }
            pageNumber++;
        }
    }

    // A source matching by identity is a re-submitted definition — persist whatever
    // instance-specific value is newly learned, without creating a duplicate:
    // the re-resolved APIM API name, and the Azure inference endpoint when the
    // stored source has none yet.
    private Source applyNewReads(Source existing, SourceDefinition incoming) {
        if (existing.definition() instanceof ApimApiSourceDef storedApi && incoming instanceof ApimApiSourceDef checked) {
            return refreshApiName(existing, storedApi, checked.apiName());
        }
        if (existing.definition() instanceof AzureFoundrySourceDef stored && incoming instanceof AzureFoundrySourceDef submitted) {
            // Only fills a missing endpoint: a stored endpoint is never replaced by a different
            // submitted one, and apiVersion stays as stored.
            if (stored.inferenceEndpoint() == null && submitted.inferenceEndpoint() != null) {
                var merged = new AzureFoundrySourceDef(
                    stored.subscriptionId(),
                    stored.resourceGroup(),
                    stored.accountName(),
                    stored.apiVersion(),
                    submitted.inferenceEndpoint()
                );
                return sourceRepository.save(
                    new Source(
                        existing.id(),
                        existing.sourceKind(),
                        existing.environmentId(),
                        existing.organizationId(),
                        existing.creationDate(),
                        Instant.now(),
                        merged
                    )
                );
            }
            return existing;
        }
        return existing;
    }

    private Source refreshApiName(Source existing, ApimApiSourceDef stored, String apiName) {
        // An unchanged name causes no write, so the update date stays as it was.
        if (Objects.equals(stored.apiName(), apiName)) {
            return existing;
        }
        return sourceRepository.save(
            new Source(
                existing.id(),
                existing.sourceKind(),
                existing.environmentId(),
                existing.organizationId(),
                existing.creationDate(),
                Instant.now(),
                new ApimApiSourceDef(stored.apiId(), apiName, stored.configuration())
            )
        );
    }

    private static boolean definitionsMatch(SourceDefinition existing, SourceDefinition incoming) {
        // Two nulls match; a single null does not.
        if (existing == null || incoming == null) {
            return existing == incoming;
        }
        // apiVersion and inferenceEndpoint take no part in identity, so two Azure sources that
        // differ only there count as one.
        if (existing instanceof AzureFoundrySourceDef a && incoming instanceof AzureFoundrySourceDef b) {
            return (
                Objects.equals(a.subscriptionId(), b.subscriptionId()) &&
                Objects.equals(a.resourceGroup(), b.resourceGroup()) &&
                Objects.equals(a.accountName(), b.accountName())
            );
        }
        if (existing instanceof McpGatewaySourceDef a && incoming instanceof McpGatewaySourceDef b) {
            return Objects.equals(a.name(), b.name());
        }
        if (existing instanceof ApimApiSourceDef a && incoming instanceof ApimApiSourceDef b) {
            return Objects.equals(a.apiId(), b.apiId());
        }
        // Every other pair matches, including two manual or LLM provider definitions with
        // different fields and records of different types, so any such source of the same kind is
        // returned as the equivalent.
        return true;
    }

    public record Input(
        String environmentId,
        String organizationId,
        String sourceKind,
        SourceDefinition definition,
        /** Who is creating — an APIM API source must resolve inside their scope. */
        User viewer
    ) {}

    /**
     * Created is true only when a new source was saved.
     */
    public record Output(Source source, boolean created) {}
}
