package com.mineza.gamma.module.aim.core.mcp.model;

import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.mcp.exception.InvalidMcpProxyRequestException;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/** Gateway MCP protocol-version policy (servable, selectable, and default versions). */
public final class McpProtocolVersionPolicy {

    /**
     * Every MCP protocol version the gateway can serve.
     */
    public static final Set<McpProtocolVersion> SERVABLE = Set.of(
        McpProtocolVersion.V_2024_11_05,
        McpProtocolVersion.V_2025_03_26,
        McpProtocolVersion.V_2025_06_18,
        McpProtocolVersion.V_2025_11_25,
        McpProtocolVersion.V_2026_07_28);

    /**
     * The subset an operator may explicitly select among servable versions.
     */
    public static final List<McpProtocolVersion> SELECTABLE = List.of(
        McpProtocolVersion.V_2025_11_25,
        McpProtocolVersion.V_2026_07_28);

    /**
     * Default version assumed when a caller does not select explicit values.
     */
    public static final McpProtocolVersion DEFAULT = McpProtocolVersion.V_2025_11_25;

    /**
     * Static holder only; never instantiated.
     */
    private McpProtocolVersionPolicy() {}

    /**
     * The given versions, or the default version when none are provided.
     *
     * @param versions the selected versions (may be empty)
     * @return the provided versions, or {@code Set.of(DEFAULT)} when empty
     */
    public static Set<McpProtocolVersion> orDefault(Set<McpProtocolVersion> versions) {
        // An empty set yields a one-element set holding DEFAULT. A non-empty set is returned as
        // the same instance, not copied.
        return versions.isEmpty() ? Set.of(DEFAULT) : versions;
    }

    /**
     * Validate that a field contains only versions this gateway can serve.
     *
     * @param field    the request field name used in error messages
     * @param versions the requested versions
     * @return an immutable copy of the requested versions
     */
    public static Set<McpProtocolVersion> requireServable(String field, Collection<McpProtocolVersion> versions) {
        // Null and empty are rejected alike. The field name goes into the message so the caller
        // can tell which request field failed.
        if (versions == null || versions.isEmpty()) {
            throw new InvalidMcpProxyRequestException(field + " must list at least one MCP protocol version.");
        }
        // Collects every unsupported value instead of stopping at the first. The values are sorted
        // so the message does not depend on input order.
        List<String> unsupported = versions.stream()
            .filter(version -> !SERVABLE.contains(version))
            .map(McpProtocolVersion::value)
            .sorted()
            .toList();
        if (!unsupported.isEmpty()) {
            // The supported list is sorted too, because the iteration order of Set.of is
            // unspecified.
            throw new InvalidMcpProxyRequestException(
                "%s contains MCP protocol versions the gateway cannot serve: %s. Supported: %s."
                    .formatted(
                        field,
                        unsupported,
                        SERVABLE.stream().map(McpProtocolVersion::value).sorted().toList()));
        }
        // Duplicates collapse and the result is immutable. For example, [V_2025_11_25,
        // V_2025_11_25] becomes a one-element set.
        return Set.copyOf(versions);
    }

    /**
     * The highest version in a non-empty collection.
     *
     * @param versions a non-empty collection of versions
     * @return the greatest version
     */
    public static McpProtocolVersion highest(Collection<McpProtocolVersion> versions) {
        // Uses the natural ordering of McpProtocolVersion. An empty collection throws
        // NoSuchElementException from orElseThrow.
        return versions.stream().max(McpProtocolVersion::compareTo).orElseThrow();
    }

    /**
     * The wire values of the given versions, in the versions' natural order.
     *
     * @param versions the versions
     * @return the sorted wire values
     */
    public static List<String> sortedValues(Collection<McpProtocolVersion> versions) {
        // The TreeSet drops duplicates and orders by version, not by the wire string.
        return new TreeSet<>(versions).stream().map(McpProtocolVersion::value).collect(Collectors.toList());
    }
}
