/*
 * Lists, creates, updates and deletes an API's metadata entries through the API metadata service,
 * mapping them to and from the domain model. getMetadata can keep only entries with their own
 * value or only those without one, then sorts with a comparator picked from the sort option.
 * Formats cross between the two enums by constant name.
 */
package com.mineza.gamma.module.aim.infra.adapter.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.CreateDeployableMetadataCommand;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadata;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadataFormat;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadataSort;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadataSource;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableMetadataCommand;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployableMetadataPort;
import io.gravitee.rest.api.model.ApiMetadataEntity;
import io.gravitee.rest.api.model.MetadataFormat;
import io.gravitee.rest.api.service.ApiMetadataService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import lombok.RequiredArgsConstructor;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * A deployable's metadata through the platform's API metadata service. An entry with its own
 * value comes from the API; one holding only the environment's default comes from GLOBAL.
 */
@Component
@RequiredArgsConstructor
public class ApimDeployableMetadataAdapter implements ApimDeployableMetadataPort {

    private final ApiMetadataService apiMetadataService;

    @Override
    public List<DeployableMetadata> getMetadata(
        String apiId,
        @Nullable DeployableMetadataSource source,
        @Nullable DeployableMetadataSort sort,
        ExecutionContext executionContext,
        String userId
    ) {
        // With source API an entry is kept when its value is non-null; with any other source, only
        // when it is null. For example value "x" with default "y" passes for API, while value null
        // with default "y" passes for the other source.
        return apiMetadataService.findAllByApi(executionContext, apiId).stream()
            .filter(m -> source == null || (source == DeployableMetadataSource.API) == (m.getValue() != null))
            .map(ApimDeployableMetadataAdapter::toDomain)
            .sorted(comparator(sort))
            .toList();
    }

    @Override
    public DeployableMetadata createMetadata(String apiId, CreateDeployableMetadataCommand command, ExecutionContext executionContext, String userId) {
        // A new entry goes out with no key and no default value; the key returned is whatever the
        // service's resulting entity holds.
        return toDomain(apiMetadataService.create(executionContext, new ApiMetadataEntity(apiId, null, command.name(), toApim(command.format()), command.value(), null)));
    }

    @Override
    public DeployableMetadata updateMetadata(String apiId, UpdateDeployableMetadataCommand command, ExecutionContext executionContext, String userId) {
        // The command's key picks the entry to update; the default value is sent as null.
        return toDomain(apiMetadataService.update(executionContext, new ApiMetadataEntity(apiId, command.key(), command.name(), toApim(command.format()), command.value(), null)));
    }

    @Override
    public void deleteMetadata(String apiId, String key, ExecutionContext executionContext, String userId) {
        apiMetadataService.delete(executionContext, apiId, key);
    }

    /** Without a sort, entries come by key. */
    private static Comparator<DeployableMetadata> comparator(@Nullable DeployableMetadataSort sort) {
        // case null sends a missing sort to key order instead of the switch throwing.
        Function<DeployableMetadata, String> field = switch (sort) {
            case NAME -> DeployableMetadata::name;
            case FORMAT -> m -> m.format().name();
            // Sorting by value falls back to the default, then to an empty string, so entries with
            // neither come first.
            case VALUE -> m -> m.value() != null ? m.value() : m.defaultValue() != null ? m.defaultValue() : "";
            case KEY -> DeployableMetadata::key;
            case null -> DeployableMetadata::key;
        };
        return Comparator.comparing(field, String.CASE_INSENSITIVE_ORDER);
    }

    private static DeployableMetadata toDomain(ApiMetadataEntity m) {
        // valueOf throws IllegalArgumentException when DeployableMetadataFormat has no constant
        // with the platform format's name.
        return new DeployableMetadata(m.getKey(), m.getName(), DeployableMetadataFormat.valueOf(m.getFormat().name()), m.getValue(), m.getDefaultValue());
    }

    private static MetadataFormat toApim(DeployableMetadataFormat format) {
        return MetadataFormat.valueOf(format.name());
    }
}
