/*
 * Turns already-decoded JSON content (lists, maps and strings) into a ParsedEntityImport for bulk
 * entity import. parse finds the entity list and picks the RAW or NATIVE shape, detecting it
 * unless a format is requested. It then enforces the entity limit and converts each item through
 * raw or nativeEntity. File-level problems return no entities and one message, while per-item
 * problems become invalid ImportedEntity rows carrying their index, so one bad item never sinks
 * the rest. Both row parsers share the uid, parents, attribute-key and null-attribute helpers, and
 * the class keeps no state.
 */
package com.mineza.gamma.authorization.core.entity.domain_service;

import com.mineza.gamma.authorization.core.entity.model.EntityImportFormat;
import com.mineza.gamma.authorization.core.entity.model.ImportedEntity;
import com.mineza.gamma.authorization.core.entity.model.ParsedEntityImport;
import com.mineza.gamma.authorization.domain.AuthzEntityKind;
import com.mineza.gamma.authorization.domain.EntityRef;
import com.mineza.gamma.authorization.service.AuthzEntityRefAttributes;

import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Path;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class EntityImportParser {

    /**
     * File-level messages, package-private unlike the row messages below; each is returned as the
     * sole message of a ParsedEntityImport that has no entities.
     */
    static final String UNRECOGNISED = "Expected a JSON array of entities, an object with an \"entities\" array, "
            + "or a single entity. Each entity is either {\"uid\": {\"type\", \"id\"}, \"attrs\", \"parents\"} "
            + "or {\"entityId\", \"kind\", \"attributes\", \"parents\"}.";
    static final String EMPTY = "The file contains no entities to import.";

    /**
     * Shared row messages, so every failing shape of parents or targets produces the same text.
     */
    private static final String PARENTS_NOT_A_LIST = "parents must be a list of entity references.";
    private static final String TARGETS_NOT_PDP_IDS = "targets must be a list of PDP ids.";
    // a uid string: the type, then ::, then the quoted id
    private static final Pattern UID_STRING = Pattern.compile("^([^\"]+?)::\"([^\"\\\\]+)\"$");

    /**
     * Only static methods exist, so the class is never instantiated.
     */
    private EntityImportParser() {}

    /**
     * Also used by parse when the item count exceeds maxEntities; both numbers are inlined as
     * given, e.g. 1500 entities against a limit of 1000.
     */
    public static String tooMany(int entities, int limit) {
        return "The file holds " + entities + " entities; the import limit is " + limit
                + " (gravitee.authz.bulk.max-entities). Split the file or ask an administrator to raise the limit.";
    }

    /**
     * Checks run in a fixed order: unrecognised content, empty list, undetectable format, then
     * size. An empty file therefore reports EMPTY even with a limit of zero, and an oversized file
     * still reports its detected format. For example, 1001 items with maxEntities 1000 return the
     * format, no entities and the tooMany message.
     */
    public static ParsedEntityImport parse(Object content, EntityImportFormat requested, int maxEntities) {
        List<?> items = itemsOf(content);
        if (items == null) {
            return new ParsedEntityImport(null, List.of(), List.of(UNRECOGNISED));
        }
        if (items.isEmpty()) {
            return new ParsedEntityImport(null, List.of(), List.of(EMPTY));
        }
        EntityImportFormat format =
                requested == null || requested == EntityImportFormat.AUTO ? detect(items) : requested;
        if (format == null) {
            return new ParsedEntityImport(null, List.of(), List.of(UNRECOGNISED));
        }
        if (items.size() > maxEntities) {
            return new ParsedEntityImport(format, List.of(), List.of(tooMany(items.size(), maxEntities)));
        }
        List<ImportedEntity> entities = new ArrayList<>(items.size());
        for (int index = 0; index < items.size(); index++) {
            // The index is the 0-based position in the file, so each row result can be matched
            // back to its input item.
            entities.add(format == EntityImportFormat.RAW ? raw(index, items.get(index)) : nativeEntity(index, items.get(index)));
        }
        return new ParsedEntityImport(format, entities, List.of());
    }

    // a bare array, an {"entities": [...]} wrapper, or a single entity object.
    private static List<?> itemsOf(Object content) {
        if (content instanceof List<?> list) {
            return list;
        }
        if (content instanceof Map<?, ?> map) {
            if (map.get("entities") instanceof List<?> list) {
                return list;
            }
            // A lone object needs uid or entityId; one carrying only attributes is unrecognised
            // here, although detect would accept that key inside an array.
            if (map.containsKey("uid") || map.containsKey("entityId")) {
                return List.of(map);
            }
        }
        return null;
    }

    /**
     * The first map with a deciding key wins, and uid is checked first, so an object holding both
     * uid and entityId is RAW. Example: [null, "x", {"entityId": "a"}] detects NATIVE, and the
     * first two items later fail as rows.
     */
    private static EntityImportFormat detect(List<?> items) {
        // look past nulls/strays so they stay per-entity row errors rather than failing the whole file
        for (Object item : items) {
            if (item instanceof Map<?, ?> map) {
                if (map.containsKey("uid")) {
                    return EntityImportFormat.RAW;
                }
                if (map.containsKey("entityId") || map.containsKey("attributes")) {
                    return EntityImportFormat.NATIVE;
                }
            }
        }
        return null;
    }

    // a row failure never fails the file: it leaves the entity with an error.
    private static ImportedEntity raw(int index, Object item) {
        if (!(item instanceof Map<?, ?> map)) {
            return ImportedEntity.invalid(index, null, null, "Each entity must be a JSON object.");
        }
        // Type and id come only from uid. The remaining checks run in the same order as in
        // nativeEntity: attrs shape, null attributes, then parents.
        AuthzEntityRefAttributes.Ref uid = uidOf(map.get("uid"));
        if (uid == null) {
            return ImportedEntity.invalid(index, null, null, "uid must be {\"type\": \"...\", \"id\": \"...\"}.");
        }
        Object attrs = map.get("attrs");
        if (attrs != null && !(attrs instanceof Map)) {
            return ImportedEntity.invalid(index, uid.type(), uid.id(), "attrs must be a JSON object.");
        }
        Map<String, Object> attributes = stringKeyed(attrs);
        String nullKey = nullAttribute(attributes);
        if (nullKey != null) {
            return ImportedEntity.invalid(index, uid.type(), uid.id(), "Attribute " + nullKey + " must not be null.");
        }
        Parents parents = parentsOf(map.get("parents"));
        if (parents.error() != null) {
            return ImportedEntity.invalid(index, uid.type(), uid.id(), parents.error());
        }
        // Tag contents are not imported; only whether a non-empty tags object was present is
        // recorded.
        boolean hasTags = map.get("tags") instanceof Map<?, ?> tags && !tags.isEmpty();
        // RAW rows never carry a kind or targets.
        return new ImportedEntity(index, uid.type(), uid.id(), null, attributes, parents.refs(), Set.of(), hasTags, null);
    }

    private static ImportedEntity nativeEntity(int index, Object item) {
        if (!(item instanceof Map<?, ?> map)) {
            return ImportedEntity.invalid(index, null, null, "Each entity must be a JSON object.");
        }
        // A non-string or blank value counts as absent. A missing entityType is allowed and leaves
        // type null, while entityId is required.
        String type = map.get("entityType") instanceof String value && !value.isBlank() ? value : null;
        String entityId = map.get("entityId") instanceof String value && !value.isBlank() ? value : null;
        // a present-but-blank type is a row error, not a file-format error
        if (type == null && map.containsKey("entityType")) {
            return ImportedEntity.invalid(index, null, entityId, "entityType: must be a non-blank string");
        }
        if (entityId == null) {
            return ImportedEntity.invalid(index, type, null, "entityId: must not be blank");
        }
        AuthzEntityKind kind = null;
        if (map.get("kind") != null) {
            try {
                // Matching ignores case, so "resource" becomes RESOURCE. Any non-null value is
                // stringified first, so a number such as 1 fails as an unknown kind rather than as
                // a wrong type.
                kind = AuthzEntityKind.valueOf(String.valueOf(map.get("kind")).toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException kindUnrecognised) {
                return ImportedEntity.invalid(index, type, entityId, "kind must be PRINCIPAL or RESOURCE.");
            }
        }
        Object rawAttributes = map.get("attributes");
        if (rawAttributes != null && !(rawAttributes instanceof Map)) {
            return ImportedEntity.invalid(index, type, entityId, "attributes must be a JSON object.");
        }
        Map<String, Object> attributes = stringKeyed(rawAttributes);
        String nullKey = nullAttribute(attributes);
        if (nullKey != null) {
            return ImportedEntity.invalid(index, type, entityId, "Attribute " + nullKey + " must not be null.");
        }
        Parents parents = parentsOf(map.get("parents"));
        if (parents.error() != null) {
            return ImportedEntity.invalid(index, type, entityId, parents.error());
        }
        Object rawTargets = map.get("targets");
        if (rawTargets != null && !(rawTargets instanceof List)) {
            return ImportedEntity.invalid(index, type, entityId, TARGETS_NOT_PDP_IDS);
        }
        // The set drops duplicate ids and keeps first-seen order, so ["a","b","a"] gives a, b.
        Set<String> targets = new LinkedHashSet<>();
        if (rawTargets instanceof List<?> items) {
            for (Object target : items) {
                if (!(target instanceof String value) || value.isBlank()) {
                    // a list with one non-id in it is the same shape problem as not being a list at all
                    return ImportedEntity.invalid(index, type, entityId, TARGETS_NOT_PDP_IDS);
                }
                targets.add(value);
            }
        }
        // hasTags is always false for native rows.
        return new ImportedEntity(index, type, entityId, kind, attributes, parents.refs(), targets, false, null);
    }

    // a uid string, {entityType|type, entityId|id}, or a typed entity reference.
    private static AuthzEntityRefAttributes.Ref uidOf(Object value) {
        // Example: Ns::User::"alice" yields type Ns::User and id alice, because the lazy type
        // group cannot stop at a :: that is not followed by a quote. The type group only excludes
        // quotes, so no type syntax is checked here.
        if (value instanceof String source) {
            // bound the input before it reaches the regex engine
            if (source.length() > 1024) {
                return null;
            }
            Matcher matcher = UID_STRING.matcher(source);
            // group 2 ([^"\\]+) excludes quotes and backslashes, so no escape sequence is accepted in the id
            return matcher.matches() && !matcher.group(2).isBlank()
                    ? new AuthzEntityRefAttributes.Ref(matcher.group(1), matcher.group(2)) : null;
        }
        // asRef is consulted before the map fallback, and any non-null result is returned
        // unchanged.
        AuthzEntityRefAttributes.Ref asRef = AuthzEntityRefAttributes.asRef(value);
        if (asRef != null) {
            return asRef;
        }
        // an entity object offered where a reference goes: entityType/entityId win over type/id
        if (value instanceof Map<?, ?> map) {
            // Precedence is decided by containsKey, not by a null check. {"entityType": null,
            // "type": "User"} picks the null entityType and so yields no reference.
            Object type = map.containsKey("entityType") ? map.get("entityType") : map.get("type");
            Object id = map.containsKey("entityId") ? map.get("entityId") : map.get("id");
            if (type instanceof String entityType && id instanceof String entityId
                    && !entityType.isBlank() && !entityId.isBlank()) {
                return new AuthzEntityRefAttributes.Ref(entityType, entityId);
            }
        }
        return null;
    }

    // each parent runs through EntityRef's constructor, whose (unchecked) ConstraintViolationException
    // marks a reference it would reject, so such a parent is reported rather than accepted.
    private static Parents parentsOf(Object value) {
        // A missing or null parents value means no parents, not an error.
        if (value == null) {
            return new Parents(List.of(), null);
        }
        if (!(value instanceof List<?> items)) {
            return Parents.invalid(PARENTS_NOT_A_LIST);
        }
        List<EntityRef> parents = new ArrayList<>(items.size());
        // Processing stops at the first bad parent and puts its 0-based position in the message,
        // e.g. "parents[2]: not an entity reference".
        for (int position = 0; position < items.size(); position++) {
            AuthzEntityRefAttributes.Ref ref = uidOf(items.get(position));
            if (ref == null) {
                return Parents.invalid("parents[" + position + "]: not an entity reference");
            }
            try {
                parents.add(new EntityRef(ref.type(), ref.id()));
            } catch (ConstraintViolationException rejected) {
                return Parents.invalid("parents[" + position + "]: " + parentRules(rejected));
            }
        }
        return new Parents(parents, null);
    }

    /**
     * distinct and sorted make the text deterministic however the validator orders its violations.
     * Two violations on the same field collapse into one rule.
     */
    private static String parentRules(ConstraintViolationException rejected) {
        return rejected.getConstraintViolations().stream()
                .map(violation -> parentRule(violation.getPropertyPath(), violation.getMessage()))
                .distinct()
                .sorted()
                .collect(Collectors.joining(", "));
    }

    // names the rule broken by the violated field, falling back to the violation's own message
    private static String parentRule(Path propertyPath, String message) {
        String field = null;
        // The last node of the path is taken as the field name. An empty path leaves null, which
        // String.valueOf turns into "null" for the default branch.
        for (Path.Node node : propertyPath) {
            field = node.getName();
        }
        return switch (String.valueOf(field)) {
            case "entityType" -> "an entity type must start each part with a letter or _, then use letters, digits"
                    + " or _, with :: between namespace parts";
            case "entityId" -> "an entity id must not contain whitespace, control or format characters,"
                    + " double quotes, backslashes or / % ; ? #, and must not be . or ..";
            default -> message;
        };
    }

    /**
     * Exactly one component is set: refs on success (possibly empty), or error with null refs on
     * failure. Callers therefore check error before reading refs.
     */
    private record Parents(List<EntityRef> refs, String error) {
        private static Parents invalid(String error) {
            return new Parents(null, error);
        }
    }

    /**
     * Keys are converted with String.valueOf in iteration order, so keys with the same string
     * form, such as 1 and "1", collapse and the later value wins. A null or non-map value gives an
     * empty map, which is how absent attributes become an empty attribute map.
     */
    private static Map<String, Object> stringKeyed(Object value) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            map.forEach((key, attributeValue) -> result.put(String.valueOf(key), attributeValue));
        }
        return result;
    }

    // nested nulls are caught too: a null leaf or list element is reported with its path
    private static String nullAttribute(Map<String, Object> attributes) {
        // Returns the first null found in map iteration order, so at most one null is reported per
        // row.
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            String path = nullPath(entry.getKey(), entry.getValue());
            if (path != null) {
                return path;
            }
        }
        return null;
    }

    /**
     * Searches depth-first, adding a dotted segment for each nested map key and a bracketed index
     * for each list element: {"a": {"b": [1, null]}} yields a.b[1]. Values that are neither maps
     * nor lists are leaves and end the search when non-null.
     */
    private static String nullPath(String path, Object value) {
        if (value == null) {
            return path;
        }
        if (value instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String found = nullPath(path + "." + entry.getKey(), entry.getValue());
                if (found != null) {
                    return found;
                }
            }
        } else if (value instanceof List<?> list) {
            for (int index = 0; index < list.size(); index++) {
                String found = nullPath(path + "[" + index + "]", list.get(index));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
