package com.mineza.gamma.authorization.core.entity.model;

import com.mineza.gamma.authorization.domain.AuthzEntityKind;
import com.mineza.gamma.authorization.domain.EntityRef;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One row of a parsed import.
 *
 * @param index position of the row in the parsed input
 * @param kind  {@code null} for an invalid row
 * @param error the parse error, if any
 */
public record ImportedEntity(
    int index,
    String type,
    String id,
    AuthzEntityKind kind,
    Map<String, Object> attributes,
    List<EntityRef> parents,
    Set<String> targets,
    boolean hasTags,
    String error
) {
    /**
     * Keeps the row's index, raw type, id and error. The kind is null, the collections are empty
     * and hasTags is false.
     */
    public static ImportedEntity invalid(int index, String type, String id, String error) {
        return new ImportedEntity(index, type, id, null, Map.of(), List.of(), Set.of(), false, error);
    }
}
