/*
 * Merges schema documents the way one PDP would see them. Each document is parsed. Documents that
 * fail to parse are set aside by id, and all others add their declarations to one map per kind. A
 * second declaration of the same qualified name is recorded as a conflict if it differs from the
 * first. A second pass groups each kind's names by their part after the last ':' to find
 * ambiguities.
 */
package com.mineza.gamma.authorization.service;

import com.mineza.gamma.authorization.api.AuthzSchemaParser;
import com.mineza.gamma.authorization.core.schema.model.AuthzSchema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Composes schema documents the way one PDP does: a name declared in two documents must be declared the
 * same (else a conflict), and a bare name declared under different namespaces is ambiguous.
 */
public class SchemaMerge {

    /**
     * Each parsed namespace body is read under all three of these keys, each holding a map of name
     * to definition.
     */
    private static final List<String> KINDS = List.of("entityTypes", "actions", "commonTypes");

    private final AuthzSchemaParser parser = new AuthzSchemaParsingAdapter();

    public record Conflict(String kind, String key) {}

    public record Ambiguity(String kind, String bareName, List<String> keys) {}

    /** @param unparseable the ids of the documents that do not parse, left out of the composition */
    public record Result(List<String> unparseable, List<Conflict> conflicts, List<Ambiguity> ambiguities) {
        /**
         * Only conflicts make a result unclean. Ambiguities and unparseable documents are reported
         * but do not count.
         */
        public boolean clean() {
            return conflicts.isEmpty();
        }
    }

    @SuppressWarnings("unchecked")
    public Result merge(List<AuthzSchema> documents) {
        List<String> unparseable = new ArrayList<>();
        Map<String, Map<String, Object>> declared = new LinkedHashMap<>();
        // A set, so a name that differs from the first definition in several later documents is
        // reported once, in first-seen order.
        Set<Conflict> conflicts = new LinkedHashSet<>();
        for (AuthzSchema document : documents) {
            AuthzSchemaParser.Result parsed = parser.parse(document.text());
            if (!parsed.parses()) {
                unparseable.add(document.id());
                continue;
            }
            parsed.json().forEach((ns, body) -> {
                for (String kind : KINDS) {
                    ((Map<String, Object>) ((Map<String, Object>) body).get(kind)).forEach((name, definition) -> {
                        // A declaration in the empty namespace keeps its bare name. "User" in
                        // namespace "Acme" becomes "Acme::User".
                        String key = ns.isEmpty() ? name : ns + "::" + name;
                        // putIfAbsent keeps the first document's definition. Later documents are
                        // compared with equals against it, so an identical redeclaration is not a
                        // conflict.
                        Object before = declared.computeIfAbsent(kind, k -> new LinkedHashMap<>()).putIfAbsent(key, definition);
                        if (before != null && !before.equals(definition)) {
                            conflicts.add(new Conflict(kind, key));
                        }
                    });
                }
            });
        }
        List<Ambiguity> ambiguities = new ArrayList<>();
        declared.forEach((kind, keys) -> {
            Map<String, List<String>> byBare = new LinkedHashMap<>();
            // "Acme::User" gives "User" after its last ':'. A bare "User" has lastIndexOf -1, so
            // substring(0) keeps it whole. Both fall in one group, which becomes an ambiguity for
            // that kind.
            keys.keySet().forEach(key -> byBare.computeIfAbsent(key.substring(key.lastIndexOf(':') + 1), b -> new ArrayList<>()).add(key));
            byBare.forEach((bare, all) -> {
                if (all.size() > 1) {
                    ambiguities.add(new Ambiguity(kind, bare, all));
                }
            });
        });
        // Conflicts are copied into a list that keeps the set's insertion order.
        return new Result(unparseable, List.copyOf(conflicts), ambiguities);
    }
}
