package com.mineza.gamma.authorization.core.scim.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gamma.authorization.service.exception.AuthzInvalidArgumentException;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Which custom SCIM attributes a directory's sync writes onto the entities it imports, and from what.
 *
 * <p>Left to {@link #DEFAULT} the sync writes the built-in set ({@link #USER_DEFAULTS} for a user,
 * {@link #GROUP_DEFAULTS} for a group) and nothing else.
 *
 * <p>A mapping can add to that set, take a built-in one back out, or both. {@code externalId} is
 * excludable on either kind; {@code scimId} is not, on either.
 *
 * @param users the per-attribute mapping for the users of the directory
 * @param groups the per-attribute mapping for the groups of the directory
 */
public record ScimAttributeMapping(Kind users, Kind groups) {

    /** The identifier of an imported entity: always written, never excluded. */
    public static final String SCIM_ID = "scimId";

    /** The attributes a user carries by default. */
    public static final Set<String> USER_DEFAULTS = Set.of(SCIM_ID, "enabled", "username", "displayName", "email", "externalId");

    /** The attributes a group carries by default. */
    public static final Set<String> GROUP_DEFAULTS = Set.of(SCIM_ID, "name", "displayName", "externalId");

    /** A directory maps at most this many attributes per kind. */
    public static final int MAX_RULES_PER_KIND = 50;

    /** The longest custom attribute name. */
    public static final int MAX_ATTRIBUTE_LENGTH = 64;

    /** What shape a custom attribute name must take. */
    public static final String ATTRIBUTE_REGEX = "^[A-Za-z][A-Za-z0-9_]*$";

    private static final Pattern ATTRIBUTE = Pattern.compile(ATTRIBUTE_REGEX);

    /** No mapping at all: the sync's built-in attributes, nothing added, nothing removed. */
    public static final ScimAttributeMapping DEFAULT = new ScimAttributeMapping(Kind.EMPTY, Kind.EMPTY);

    /**
     * What one kind of entity (a user, or a group) maps.
     *
     * <p>A null entry in either collection is rejected on construction; a null collection reads as empty.
     *
     * @param excludedDefaults the built-in attributes to leave out of the write
     * @param rules the SCIM attribute paths written onto every imported entity of this kind
     */
    public record Kind(Set<String> excludedDefaults, List<Rule> rules) {

        /** Nothing excluded, nothing added: the built-in attributes only. */
        public static final Kind EMPTY = new Kind(Set.of(), List.of());

        /**
         * Null entries are rejected before copying so the caller gets an
         * AuthzInvalidArgumentException; Set.copyOf and List.copyOf would throw a
         * NullPointerException on them instead.
         */
        public Kind {
            if (excludedDefaults != null && excludedDefaults.stream().anyMatch(Objects::isNull)) {
                throw new AuthzInvalidArgumentException("excludedDefaults cannot hold an empty entry");
            }
            if (rules != null && rules.stream().anyMatch(Objects::isNull)) {
                throw new AuthzInvalidArgumentException("rules cannot hold an empty entry");
            }
            // The copies make a Kind immutable; Set.copyOf also folds duplicate exclusions into
            // one.
            excludedDefaults = excludedDefaults == null ? Set.of() : Set.copyOf(excludedDefaults);
            rules = rules == null ? List.of() : List.copyOf(rules);
        }

        /** Whether the built-in {@code defaultAttribute} of this kind is written. */
        public boolean includes(String defaultAttribute) {
            return !excludedDefaults.contains(defaultAttribute);
        }
    }

    /**
     * One custom attribute: the {@code attribute} name to write on the imported entity, and the SCIM path
     * it is read from: {@code department}, {@code emails.primary}, or a full urn {@code urn…:emails.primary}.
     * The path is stripped of surrounding whitespace.
     *
     * @param attribute the name written on the imported entity
     * @param path the SCIM attribute to read, as written in the directory's resource schema
     */
    public record Rule(String attribute, String path) {

        /**
         * A null path is kept null here so requireValidRule can report it with a readable message.
         */
        public Rule {
            path = path == null ? null : path.strip();
        }

        /** The SCIM attribute path behind {@code path}. */
        ScimAttributePath parsedPath() {
            // Parsed on every call; a null path throws here, so mapped() should only run on rules
            // that passed requireValidRule.
            return ScimAttributePath.parse(path);
        }
    }

    /**
     * Null kinds become EMPTY, so users() and groups() never return null.
     */
    public ScimAttributeMapping {
        users = users == null ? Kind.EMPTY : users;
        groups = groups == null ? Kind.EMPTY : groups;
    }

    /**
     * Checks the user and group mappings: exclusions, rule count, attribute names and paths, and
     * collisions with the built-in attributes still written.
     *
     * @return this mapping, once it is known to be writable
     */
    public ScimAttributeMapping requireValid() {
        // Users are checked first, so an invalid user mapping is reported before any group error.
        requireValid(users, USER_DEFAULTS, "user");
        requireValid(groups, GROUP_DEFAULTS, "group");
        return this;
    }

    /**
     * The mapping a connection actually runs with: the one the admin set, or {@link #DEFAULT}.
     */
    public static ScimAttributeMapping orDefault(@Nullable ScimAttributeMapping mapping) {
        return mapping == null ? DEFAULT : mapping;
    }

    /**
     * The mapped attributes a SCIM resource carries, resolved to their (possibly multi-valued) value —
     * written verbatim, so a SCIM boolean stays one.
     *
     * <p>A path that does not resolve against this resource is omitted rather than stored as null.
     */
    public static Map<String, Object> mapped(Kind kind, JsonNode resource) {
        // Keeps rule order. Attribute names are unique only after requireValid; otherwise a later
        // rule overwrites an earlier one.
        var attributes = new LinkedHashMap<String, Object>();
        for (var rule : kind.rules()) {
            rule.parsedPath().resolveValue(resource).ifPresent(value -> attributes.put(rule.attribute(), value));
        }
        return attributes;
    }

    private static void requireValid(Kind kind, Set<String> defaults, String label) {
        // scimId is in both default sets, so the loop below would accept excluding it; this check
        // has to come first.
        if (kind.excludedDefaults().contains(SCIM_ID)) {
            throw new AuthzInvalidArgumentException("%s is always written on a %s; it cannot be turned off".formatted(SCIM_ID, label));
        }
        for (var excluded : kind.excludedDefaults()) {
            if (!defaults.contains(excluded)) {
                throw new AuthzInvalidArgumentException("'%s' is not a built-in %s attribute".formatted(excluded, label));
            }
        }
        if (kind.rules().size() > MAX_RULES_PER_KIND) {
            throw new AuthzInvalidArgumentException(
                "a directory maps at most %d %s attributes, not %d".formatted(MAX_RULES_PER_KIND, label, kind.rules().size()));
        }

        // The built-ins still written. With "email" excluded, a user's taken set is scimId,
        // enabled, username, displayName and externalId, so a rule may then write "email".
        var taken = new HashSet<String>();
        for (var builtIn : defaults) {
            if (kind.includes(builtIn)) {
                taken.add(builtIn);
            }
        }
        var seen = new LinkedHashSet<String>();
        for (var rule : kind.rules()) {
            // The rule's shape is checked before the collision checks, so a null or malformed name
            // fails with the naming message.
            requireValidRule(rule, label);
            if (taken.contains(rule.attribute())) {
                throw new AuthzInvalidArgumentException(
                    "'%s' is a built-in %s attribute the sync already writes; turn it off to map it yourself".formatted(rule.attribute(), label));
            }
            // Duplicate detection is case-sensitive: "Email" and "email" are both accepted.
            if (!seen.add(rule.attribute())) {
                throw new AuthzInvalidArgumentException("'%s' is mapped twice on %ss".formatted(rule.attribute(), label));
            }
        }
    }

    // A rule needs a well-formed attribute name other than scimId, and a path of at most 255 characters
    // that has segments and no multi-valued filter ("emails[type eq work]").
    private static void requireValidRule(Rule rule, String label) {
        var attribute = rule.attribute();
        if (attribute == null || attribute.length() > MAX_ATTRIBUTE_LENGTH || !ATTRIBUTE.matcher(attribute).matches()) {
            throw new AuthzInvalidArgumentException(
                "'%s' is not a %s attribute name: start with a letter, then letters, digits or underscores, at most %d characters".formatted(
                    attribute,
                    label,
                    MAX_ATTRIBUTE_LENGTH
                )
            );
        }
        // This fires before the built-in collision check, because requireValidRule runs first.
        if (SCIM_ID.equals(attribute)) {
            throw new AuthzInvalidArgumentException(SCIM_ID + " is written by the sync and cannot be mapped");
        }
        // The length is measured on the stripped path.
        if (rule.path() == null || rule.path().isBlank() || rule.path().length() > ScimConnection.MAX_ATTRIBUTE_PATH_LENGTH) {
            throw new AuthzInvalidArgumentException("'%s' needs a SCIM attribute path of at most 255 characters".formatted(attribute));
        }
        // Brackets are rejected before parsing; the parser has no notion of filters.
        if (rule.path().contains("[") || rule.path().contains("]")) {
            throw new AuthzInvalidArgumentException(
                "'%s' filters a multi-valued attribute, which a mapping cannot do yet".formatted(rule.path())
            );
        }
        var parsed = rule.parsedPath();
        // Catches "urn:x:" (a namespace with no segments) and "emails..primary" or "department."
        // (the split keeps the empty segments).
        if (parsed.segments().isEmpty() || parsed.segments().stream().anyMatch(String::isBlank)) {
            throw new AuthzInvalidArgumentException("'%s' is not a SCIM attribute path".formatted(rule.path()));
        }
    }
}
