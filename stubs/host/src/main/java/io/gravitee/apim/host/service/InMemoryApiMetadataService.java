// Stand-in for the host's API metadata: API entries and environment defaults kept in memory.
package io.gravitee.apim.host.service;

import io.gravitee.common.utils.IdGenerator;
import io.gravitee.rest.api.model.ApiMetadataEntity;
import io.gravitee.rest.api.model.MetadataFormat;
import io.gravitee.rest.api.service.ApiMetadataService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.exceptions.InvalidDataException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class InMemoryApiMetadataService implements ApiMetadataService {

    /** api id -> key -> entry */
    private final Map<String, Map<String, ApiMetadataEntity>> byApi = new ConcurrentHashMap<>();
    /** environment id -> key -> default entry */
    private final Map<String, Map<String, ApiMetadataEntity>> defaults = new ConcurrentHashMap<>();

    /** Adds an environment default entry (what an administrator sets for every API). */
    public ApiMetadataEntity createDefault(ExecutionContext executionContext, String name, MetadataFormat format, String value) {
        ApiMetadataEntity entry = new ApiMetadataEntity(null, IdGenerator.generate(name), name, format, null, value);
        defaults.computeIfAbsent(executionContext.getEnvironmentId(), e -> new ConcurrentHashMap<>()).put(entry.getKey(), entry);
        return entry;
    }

    @Override
    public List<ApiMetadataEntity> findAllByApi(ExecutionContext executionContext, String apiId) {
        Map<String, ApiMetadataEntity> merged = new LinkedHashMap<>();
        defaults.getOrDefault(executionContext.getEnvironmentId(), Map.of()).values().forEach(d ->
            merged.put(d.getKey(), new ApiMetadataEntity(apiId, d.getKey(), d.getName(), d.getFormat(), null, d.getDefaultValue()))
        );
        byApi.getOrDefault(apiId, Map.of()).values().forEach(m -> {
            ApiMetadataEntity d = merged.get(m.getKey());
            merged.put(m.getKey(), new ApiMetadataEntity(apiId, m.getKey(), m.getName(), m.getFormat(), m.getValue(), d == null ? null : d.getDefaultValue()));
        });
        return new ArrayList<>(merged.values());
    }

    @Override
    public ApiMetadataEntity create(ExecutionContext executionContext, ApiMetadataEntity metadata) {
        String key = IdGenerator.generate(metadata.getName());
        Map<String, ApiMetadataEntity> entries = byApi.computeIfAbsent(metadata.getApiId(), a -> new ConcurrentHashMap<>());
        if (entries.containsKey(key)) {
            throw new InvalidDataException("A metadata entry with key [" + key + "] already exists");
        }
        ApiMetadataEntity stored = new ApiMetadataEntity(metadata.getApiId(), key, metadata.getName(), metadata.getFormat(), metadata.getValue(), null);
        entries.put(key, stored);
        return find(executionContext, metadata.getApiId(), key);
    }

    @Override
    public ApiMetadataEntity update(ExecutionContext executionContext, ApiMetadataEntity metadata) {
        find(executionContext, metadata.getApiId(), metadata.getKey());
        byApi.computeIfAbsent(metadata.getApiId(), a -> new ConcurrentHashMap<>())
            .put(metadata.getKey(), new ApiMetadataEntity(metadata.getApiId(), metadata.getKey(), metadata.getName(), metadata.getFormat(), metadata.getValue(), null));
        return find(executionContext, metadata.getApiId(), metadata.getKey());
    }

    @Override
    public void delete(ExecutionContext executionContext, String apiId, String key) {
        if (byApi.getOrDefault(apiId, Map.of()).remove(key) == null) {
            throw new InvalidDataException("No metadata entry with key [" + key + "] on API [" + apiId + "]");
        }
    }

    private ApiMetadataEntity find(ExecutionContext executionContext, String apiId, String key) {
        return findAllByApi(executionContext, apiId).stream()
            .filter(m -> m.getKey().equals(key))
            .findFirst()
            .orElseThrow(() -> new InvalidDataException("No metadata entry with key [" + key + "] on API [" + apiId + "]"));
    }
}
