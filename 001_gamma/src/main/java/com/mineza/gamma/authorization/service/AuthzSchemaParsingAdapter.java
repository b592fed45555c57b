/*
 * Recursive-descent parser that turns schema text into a nested map keyed by namespace, where each
 * namespace holds entityTypes, actions and commonTypes maps. The Reader first splits the whole
 * text into tokens. schema() then walks them with one cursor through declaration, type and record,
 * using the helpers next, peek, accept and expect. While parsing, it records every entity type
 * named in in-lists and in principal or resource lists, and warnings() later checks those names
 * against the declared types. Every syntax error is an IllegalArgumentException, which parse turns
 * into a failed result instead of letting it escape.
 */
package com.mineza.gamma.authorization.service;

import com.mineza.gamma.authorization.api.AuthzSchemaParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the schema language:
 * {@code namespace Ns { entity User, Admin in [Group] { dept: String, level?: Long }; type Tags = Set<String>;
 * action "read", write in [read] appliesTo { principal: [User], resource: Doc, context: { ip: String } }; }}.
 * Declarations may also stand outside a namespace. Warnings name entity types referenced but not declared
 * in the document, and bare names declared in more than one namespace.
 */
public class AuthzSchemaParsingAdapter implements AuthzSchemaParser {

    /**
     * The alternatives, in order, are: whitespace, a // comment to the end of the line, a quoted
     * string with backslash escapes (group 1), an identifier (group 2), or punctuation (group 3).
     * :: is listed before : so that A::B yields one :: token.
     */
    private static final Pattern TOKEN = Pattern.compile("\\s+|//[^\\n]*|(\"(?:[^\"\\\\]|\\\\.)*\")|([A-Za-z_][A-Za-z0-9_]*)|(::|[{}\\[\\](),;:<>=?])");
    /**
     * Type names that map to a primitive; type() renames Bool to Boolean.
     */
    private static final Set<String> PRIMITIVES = Set.of("String", "Long", "Bool", "Boolean");

    @Override
    public Result parse(String text) {
        try {
            // Null text reads as empty, which gives an empty map and a passing result.
            Reader reader = new Reader(text == null ? "" : text);
            Map<String, Object> json = reader.schema();
            // warnings must run after schema(), because the referenced set is only filled while
            // parsing.
            return new Result(true, List.of(), reader.warnings(json), json);
        } catch (IllegalArgumentException e) {
            // Errors from tokenizing and from parsing both arrive here; the failed result carries
            // that one message, no warnings and a null tree.
            return new Result(false, List.of(e.getMessage()), List.of(), null);
        }
    }

    /**
     * Holds the parse state for one text, so a new Reader is needed for every parse.
     */
    private static final class Reader {

        /**
         * Tokens keep their source spelling, and quoted strings keep their quotes.
         */
        private final List<String> tokens = new ArrayList<>();
        /**
         * Qualified names of the entity types used in type references, in first-seen order, for
         * warnings.
         */
        private final Set<String> referenced = new LinkedHashSet<>();
        /**
         * Index of the next unread token; every helper advances it.
         */
        private int pos;

        Reader(String text) {
            Matcher m = TOKEN.matcher(text);
            int at = 0;
            while (at < text.length()) {
                // The match must start exactly at the cursor; otherwise the character there fits
                // no token, for example '@' or an unterminated quote, and the whole text is
                // refused.
                if (!m.find(at) || m.start() != at) {
                    throw new IllegalArgumentException("unexpected character '" + text.charAt(at) + "' at offset " + at);
                }
                // At most one group is set per match; whitespace and comments set none, so they
                // leave no token.
                for (int g = 1; g <= 3; g++) {
                    if (m.group(g) != null) {
                        tokens.add(m.group(g));
                    }
                }
                at = m.end();
            }
        }

        /**
         * Each top-level item is either a namespace block or a bare declaration, and bare
         * declarations go into the body stored under the empty-string key.
         */
        Map<String, Object> schema() {
            Map<String, Object> json = new LinkedHashMap<>();
            while (pos < tokens.size()) {
                if (accept("namespace")) {
                    String ns = path();
                    expect("{");
                    // Reopening a namespace returns its existing body, so several blocks merge and
                    // a name repeated across them still fails.
                    Map<String, Object> body = namespace(json, ns);
                    // A missing closing brace ends with next() failing on unexpected end of
                    // schema.
                    while (!accept("}")) {
                        declaration(body, ns);
                    }
                } else {
                    declaration(namespace(json, ""), "");
                }
            }
            return json;
        }

        /**
         * Creates the three empty sections the first time a namespace is used.
         */
        @SuppressWarnings("unchecked")
        private static Map<String, Object> namespace(Map<String, Object> json, String ns) {
            return (Map<String, Object>) json.computeIfAbsent(ns, k -> {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("entityTypes", new LinkedHashMap<>());
                body.put("actions", new LinkedHashMap<>());
                body.put("commonTypes", new LinkedHashMap<>());
                return body;
            });
        }

        @SuppressWarnings("unchecked")
        private void declaration(Map<String, Object> body, String ns) {
            // A nested namespace keyword lands here and hits the default error, so namespaces
            // cannot nest.
            String keyword = next();
            switch (keyword) {
                case "entity" -> {
                    // Entity names must be bare identifiers; a quoted name fails in ident().
                    List<String> names = names(false);
                    Map<String, Object> entity = new LinkedHashMap<>();
                    entity.put("memberOfTypes", accept("in") ? typeRefs(ns) : List.of());
                    // The = before the shape is optional.
                    accept("=");
                    // Without a record, the entity gets an empty Record shape.
                    entity.put("shape", peek("{") ? record(ns) : Map.of("type", "Record", "attributes", Map.of()));
                    // All names in one declaration share the same map instance, so entity User,
                    // Admin stores one map under both keys.
                    names.forEach(n -> put((Map<String, Object>) body.get("entityTypes"), n, entity, "entity type"));
                }
                case "action" -> {
                    // Action names may be quoted or bare, as in action "read", write.
                    List<String> names = names(true);
                    Map<String, Object> action = new LinkedHashMap<>();
                    List<String> memberOf = new ArrayList<>();
                    // Parent actions are plain names, not paths, and are not added to referenced,
                    // so they never produce warnings.
                    if (accept("in")) {
                        if (accept("[")) {
                            while (!accept("]")) {
                                memberOf.add(name(true));
                                // Commas between items are optional, here and in the other lists,
                                // so [a b] also parses.
                                accept(",");
                            }
                        } else {
                            memberOf.add(name(true));
                        }
                    }
                    action.put("memberOf", memberOf);
                    if (accept("appliesTo")) {
                        expect("{");
                        Map<String, Object> applies = new LinkedHashMap<>();
                        while (!accept("}")) {
                            String part = ident();
                            expect(":");
                            switch (part) {
                                case "principal" -> applies.put("principalTypes", typeRefs(ns));
                                case "resource" -> applies.put("resourceTypes", typeRefs(ns));
                                case "context" -> applies.put("context", type(ns));
                                // Any other part name aborts the whole parse.
                                default -> throw error("appliesTo takes principal, resource and context, not '" + part + "'");
                            }
                            accept(",");
                        }
                        action.put("appliesTo", applies);
                    }
                    names.forEach(n -> put((Map<String, Object>) body.get("actions"), n, action, "action"));
                }
                case "type" -> {
                    String name = ident();
                    expect("=");
                    // Common types go through the same duplicate check as entity types and
                    // actions.
                    put((Map<String, Object>) body.get("commonTypes"), name, type(ns), "type");
                }
                default -> throw error("expected entity, action, type or namespace but found '" + keyword + "'");
            }
            // Every declaration must end with a semicolon.
            expect(";");
        }

        private void put(Map<String, Object> map, String name, Object value, String what) {
            // putIfAbsent returns the earlier value when a name is taken, which turns a second
            // declaration in one namespace into an error.
            if (map.putIfAbsent(name, value) != null) {
                throw error(what + " '" + name + "' is declared twice");
            }
        }

        private List<String> typeRefs(String ns) {
            List<String> refs = new ArrayList<>();
            if (accept("[")) {
                while (!accept("]")) {
                    refs.add(path());
                    accept(",");
                }
            } else {
                refs.add(path());
            }
            // Each reference is stored qualified, so Group inside namespace Ns becomes Ns::Group.
            refs.forEach(r -> referenced.add(qualify(ns, r)));
            return refs;
        }

        private Map<String, Object> type(String ns) {
            if (peek("{")) {
                return record(ns);
            }
            String path = path();
            // Set<T> recurses for its element, so Set<String> gives {type: Set, element: {type:
            // String}}.
            if (path.equals("Set")) {
                expect("<");
                Map<String, Object> element = type(ns);
                expect(">");
                return Map.of("type", "Set", "element", element);
            }
            if (PRIMITIVES.contains(path)) {
                return Map.of("type", path.equals("Bool") ? "Boolean" : path);
            }
            // Any other name becomes an EntityOrCommon reference; it is not added to referenced,
            // so attribute types never cause warnings.
            return Map.of("type", "EntityOrCommon", "name", path);
        }

        private Map<String, Object> record(String ns) {
            expect("{");
            Map<String, Object> attributes = new LinkedHashMap<>();
            while (!accept("}")) {
                // Attribute names may be quoted.
                String name = name(true);
                // A ? after the name makes the attribute optional, so level?: Long gets required
                // false.
                boolean optional = accept("?");
                expect(":");
                // The type map is copied because the Map.of result cannot take the required key.
                Map<String, Object> attr = new LinkedHashMap<>(type(ns));
                attr.put("required", !optional);
                // A repeated attribute name replaces the earlier one without an error.
                attributes.put(name, attr);
                accept(",");
            }
            return Map.of("type", "Record", "attributes", attributes);
        }

        /**
         * Example: a top-level entity Group, and in Ns, entity User in [Group]. Here referenced
         * holds Ns::Group, while declared holds Group and Ns::User.
         */
        @SuppressWarnings("unchecked")
        List<String> warnings(Map<String, Object> json) {
            Set<String> declared = new LinkedHashSet<>();
            Map<String, List<String>> byBareName = new LinkedHashMap<>();
            json.forEach((ns, body) -> ((Map<String, Object>) ((Map<String, Object>) body).get("entityTypes")).keySet().forEach(t -> {
                declared.add(qualify(ns, t));
                byBareName.computeIfAbsent(t, k -> new ArrayList<>()).add(qualify(ns, t));
            }));
            List<String> warnings = new ArrayList<>();
            // A reference passes if it or its last segment is declared; the last segment lets
            // Ns::Group match a Group declared outside any namespace.
            referenced.stream().filter(r -> !declared.contains(r) && !declared.contains(r.substring(r.lastIndexOf(':') + 1)))
                .forEach(r -> warnings.add("entity type " + r + " is not declared in this document"));
            byBareName.forEach((bare, keys) -> {
                // A bare name declared in both A and B gives the warning: the bare name User is
                // ambiguous: A::User, B::User.
                if (keys.size() > 1) {
                    warnings.add("the bare name " + bare + " is ambiguous: " + String.join(", ", keys));
                }
            });
            return warnings;
        }

        /**
         * Names that already hold :: and names in the unnamed namespace stay as they are.
         */
        private static String qualify(String ns, String name) {
            return ns.isEmpty() || name.contains("::") ? name : ns + "::" + name;
        }

        private List<String> names(boolean quoted) {
            List<String> names = new ArrayList<>(List.of(name(quoted)));
            while (accept(",")) {
                names.add(name(quoted));
            }
            return names;
        }

        private String name(boolean quoted) {
            String t = next();
            // A quoted token loses its surrounding quotes, while escapes inside it are kept as
            // written.
            if (quoted && t.startsWith("\"")) {
                return t.substring(1, t.length() - 1);
            }
            // Steps back so that ident() rereads the token and reports it in its error.
            pos--;
            return ident();
        }

        private String path() {
            StringBuilder path = new StringBuilder(ident());
            while (accept("::")) {
                path.append("::").append(ident());
            }
            return path.toString();
        }

        private String ident() {
            String t = next();
            // Quoted strings and punctuation fail this check.
            if (!t.matches("[A-Za-z_]\\w*")) {
                throw error("expected a name but found '" + t + "'");
            }
            return t;
        }

        /**
         * Throws instead of returning null, so every caller can rely on getting a token.
         */
        private String next() {
            if (pos >= tokens.size()) {
                throw error("unexpected end of schema");
            }
            return tokens.get(pos++);
        }

        private boolean peek(String token) {
            return pos < tokens.size() && tokens.get(pos).equals(token);
        }

        /**
         * Consumes the token only on a match; used for optional syntax.
         */
        private boolean accept(String token) {
            if (peek(token)) {
                pos++;
                return true;
            }
            return false;
        }

        /**
         * Always consumes a token, even when it does not match.
         */
        private void expect(String token) {
            String t = next();
            if (!t.equals(token)) {
                throw error("expected '" + token + "' but found '" + t + "'");
            }
        }

        private IllegalArgumentException error(String message) {
            // The position is a token index, not a character offset, and it usually points just
            // past the token last read.
            return new IllegalArgumentException(message + " (token " + pos + ")");
        }
    }
}
