package com.mineza.gamma.module.aim.core.deployable.domain_service;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableProperty;

import io.gravitee.apim.core.DomainService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Merges a fetched set of dynamic properties into a deployable's existing properties.
 *
 * <p>The merge keeps the existing <b>static</b> (not-dynamic) properties, drops the existing
 * dynamic ones, and appends the fetched keys as new properties. A fetched key that collides with
 * a static property is skipped and reported rather than overwritten. When a key is fetched
 * several times, the last value wins at the position of its first occurrence.
 *
 * <p>This is pure (no repository / service dependencies) and deterministic.
 */
@DomainService
public class DynamicPropertyMergeDomainService {

    /** A fetched entry: its key and its value. */
    public record FetchedProperty(String key, String value) {}

    /** The merged property list and the fetched keys skipped as static collisions. */
    public record Result(List<DeployableProperty> properties, List<String> skippedConflicts) {}

    public Result merge(List<DeployableProperty> existingProperties, List<FetchedProperty> fetched) {
        // Static means dynamic() is false. Every existing dynamic property is dropped, so an empty
        // fetched list removes them all.
        var staticProperties = existingProperties.stream().filter(p -> !p.dynamic()).toList();
        var staticKeys = staticProperties.stream().map(DeployableProperty::key).collect(Collectors.toSet());

        // One entry per key, in first-seen order; a later duplicate overwrites the value.
        var deduped = new LinkedHashMap<String, String>();
        // Example: fetched a=1, b=2, a=3 becomes a=3, b=2, with a kept first.
        fetched.forEach(item -> deduped.put(item.key(), item.value()));

        var merged = new ArrayList<DeployableProperty>(staticProperties);
        var skippedConflicts = new ArrayList<String>();
        deduped.forEach((key, value) -> {
            if (staticKeys.contains(key)) {
                // A static value is never overwritten by a fetched one — skip and report.
                skippedConflicts.add(key);
                return;
            }
            // Fetched properties always come after all static ones, in first-seen fetched order.
            merged.add(new DeployableProperty(key, value, false, false, true));
        });
        // Both lists are immutable copies, so callers cannot change the result.
        return new Result(List.copyOf(merged), List.copyOf(skippedConflicts));
    }
}
