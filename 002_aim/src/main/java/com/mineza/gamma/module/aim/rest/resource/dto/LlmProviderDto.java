/*
 * Maps an LLM proxy's providers between JSON and the core model. The "kind" property picks an
 * inline, catalog or managed record, each record's toCore builds the core provider, and fromCore
 * builds a DTO back from a core provider. Inline providers carry their own request format, target,
 * auth and models. Catalog providers refer to a catalog source by UUID and list catalog model ids
 * with optional credentials. Managed providers refer to a provider id and list models by name. In
 * every toCore, a missing governance block falls back to the core default.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProviderRoutingName;
import com.mineza.gamma.module.aim.core.llm.model.LlmModel;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmRequestFormat;
import com.mineza.gamma.module.aim.core.llm.model.ModelGovernance;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * A body without a "kind" property is read as an inline provider.
 */
@JsonTypeInfo(
              use = JsonTypeInfo.Id.NAME,
              include = JsonTypeInfo.As.PROPERTY,
              property = "kind",
              defaultImpl = LlmProviderDto.Inline.class)
@JsonSubTypes({
                @JsonSubTypes.Type(value = LlmProviderDto.Inline.class, name = "inline"),
                @JsonSubTypes.Type(value = LlmProviderDto.Catalog.class, name = "catalog"),
                @JsonSubTypes.Type(value = LlmProviderDto.Managed.class, name = "managed")
})
public sealed interface LlmProviderDto {

    // Converts to the core provider; CreateLlmProxyRequest.providers calls this for every entry
    // each time it is accessed.
    LlmProvider toCore();

    // A provider whose format, target, auth and models are all given in full in the request.
    record Inline(
                  @Nullable String entityId,
                  @NotBlank String name,
                  @NotNull LlmRequestFormat provider,
                  @NotBlank String target,
                  @NotNull @Valid LlmProviderAuthDto authentication,
                  @Nullable String routingName,
                  @NotEmpty List<@Valid LlmModel> models,
                  @Valid @Nullable ModelGovernanceDto modelGovernance,
                  @Valid @Nullable ProviderConfigurationDto providerConfiguration) implements LlmProviderDto {

        @Override
        public LlmProvider toCore() {
            // Converts the nested auth and, when present, the provider configuration; a null
            // configuration stays null.
            return new LlmProvider.Inline(
                    entityId,
                    name,
                    provider,
                    target,
                    authentication.toCore(),
                    models,
                    governanceOrDefault(modelGovernance),
                    providerConfiguration == null ? null : providerConfiguration.toCore());
        }
    }

    // A provider drawn from a catalog source chosen by UUID, whose models are referenced by
    // catalog id.
    record Catalog(
                   @NotNull UUID catalogSourceId,
                   @Nullable Map<String, String> credentials,
                   @Nullable String routingName,
                   @NotEmpty List<@Valid CatalogModelDto> models,
                   @Valid @Nullable ModelGovernanceDto modelGovernance) implements LlmProviderDto {

        @Override
        public LlmProvider toCore() {
            // Absent credentials become an empty map, and the catalog models are converted in
            // their given order.
            return new LlmProvider.Catalog(
                    catalogSourceId,
                    credentials == null ? Map.of() : credentials,
                    models.stream().map(CatalogModelDto::toCore).toList(),
                    governanceOrDefault(modelGovernance));
        }
    }

    // A provider referenced by id, whose models are given by name.
    record Managed(
                   @NotNull UUID providerId,
                   @Nullable String routingName,
                   @NotEmpty List<@Valid ManagedModelDto> models,
                   @Valid @Nullable ModelGovernanceDto modelGovernance) implements LlmProviderDto {

        @Override
        public LlmProvider toCore() {
            return new LlmProvider.Managed(
                    providerId,
                    models.stream().map(ManagedModelDto::toCore).toList(),
                    governanceOrDefault(modelGovernance));
        }
    }

    // One managed model by name. Each alias must not contain ':', so "fast" passes and "a:b"
    // fails, and absent aliases become an empty list.
    record ManagedModelDto(
                           @NotBlank String name,
                           @Nullable List<@Pattern(regexp = "^[^:]+$", message = "alias must not contain ':'") String> aliases,
                           @Nullable String parametersOverride) {

        LlmProvider.Managed.Model toCore() {
            return new LlmProvider.Managed.Model(name, aliases == null ? List.of() : aliases, parametersOverride);
        }
    }

    // Unknown JSON properties on a catalog model are skipped rather than rejected.
    @JsonIgnoreProperties(ignoreUnknown = true)
    record CatalogModelDto(
                           @NotNull UUID catalogId,
                           @Nullable List<@Pattern(regexp = "^[^:]+$", message = "alias must not contain ':'") String> aliases,
                           @Nullable String parametersOverride) {

        LlmProvider.Catalog.Model toCore() {
            return new LlmProvider.Catalog.Model(catalogId, aliases == null ? List.of() : aliases, parametersOverride);
        }
    }

    // Shared by all three toCore methods: an absent governance block yields
    // ModelGovernance.defaultGovernance().
    static ModelGovernance governanceOrDefault(@Nullable ModelGovernanceDto governance) {
        return governance == null ? ModelGovernance.defaultGovernance() : governance.toCore();
    }

    // Routing names for inline and catalog providers come from LlmProviderRoutingName, while
    // managed ones come from the caller's function, which may return null. Catalog and managed
    // models are rebuilt as DTOs, while inline models pass on as the same list.
    static LlmProviderDto fromCore(LlmProvider provider, Function<LlmProvider.Managed, @Nullable String> managedRoutingNameFn) {
        return switch (provider) {
            // A provider without configuration maps to null rather than being passed to
            // ProviderConfigurationDto.fromCore.
            case LlmProvider.Inline inline -> new Inline(
                    inline.entityId(),
                    inline.name(),
                    inline.provider(),
                    inline.target(),
                    LlmProviderAuthDto.fromCore(inline.authentication()),
                    LlmProviderRoutingName.of(inline),
                    inline.models(),
                    ModelGovernanceDto.fromCore(inline.governance()),
                    inline.providerConfiguration() == null ? null : ProviderConfigurationDto.fromCore(inline.providerConfiguration()));
            case LlmProvider.Catalog catalog -> new Catalog(
                    catalog.catalogSourceId(),
                    catalog.credentials(),
                    LlmProviderRoutingName.of(catalog),
                    catalog.models().stream()
                            .map(m -> new CatalogModelDto(m.catalogId(), m.aliases(), m.parametersOverride()))
                            .toList(),
                    ModelGovernanceDto.fromCore(catalog.governance()));
            // managedRoutingNameFn is called once for each managed provider converted.
            case LlmProvider.Managed managed -> new Managed(
                    managed.providerId(),
                    managedRoutingNameFn.apply(managed),
                    managed.models().stream()
                            .map(m -> new ManagedModelDto(m.name(), m.aliases(), m.parametersOverride()))
                            .toList(),
                    ModelGovernanceDto.fromCore(managed.governance()));
        };
    }
}
