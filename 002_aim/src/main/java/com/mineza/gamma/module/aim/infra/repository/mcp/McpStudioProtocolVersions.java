/*
 * Converts stored protocol-version strings into sets of McpProtocolVersion, preferring the list
 * field and falling back to the single legacy string, and passes sorting and highest-version
 * lookups through to McpProtocolVersionPolicy.
 */
package com.mineza.gamma.module.aim.infra.repository.mcp;

import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.mcp.model.McpProtocolVersionPolicy;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public final class McpStudioProtocolVersions {

	private McpStudioProtocolVersions() {}

	/** Reads the stored entrypoint versions, falling back to the legacy scalar; null when neither is present. */
	public static @Nullable Set<McpProtocolVersion> entrypointFromStorage(@Nullable List<String> storedValues, @Nullable String legacyValue) {
		return fromStorage(storedValues, legacyValue);
	}

	/** Null unless in proxy mode, where the endpoint version set is not meaningful. */
	public static @Nullable Set<McpProtocolVersion> endpointFromStorage(McpProxyMode mode, @Nullable List<String> storedValues, @Nullable String legacyValue) {
		// Any mode other than PROXY gives null even when values are stored, so callers cannot tell
		// "not proxy" from "nothing stored".
		if (mode != McpProxyMode.PROXY) {
			return null;
		}
		return fromStorage(storedValues, legacyValue);
	}

	public static List<String> toSortedValues(Set<McpProtocolVersion> versions) {
		return McpProtocolVersionPolicy.sortedValues(versions);
	}

	public static McpProtocolVersion highest(Set<McpProtocolVersion> versions) {
		return McpProtocolVersionPolicy.highest(versions);
	}

	private static @Nullable Set<McpProtocolVersion> fromStorage(@Nullable List<String> storedValues, @Nullable String legacyValue) {
		// An empty list counts as absent, so a record with an empty list and a legacy value is
		// read as a one-element set built from the legacy value.
		if (storedValues != null && !storedValues.isEmpty()) {
			// Repeated strings collapse into one element because the result is a set, and the
			// returned set cannot be modified.
			return storedValues.stream().map(McpProtocolVersion::of).collect(Collectors.toUnmodifiableSet());
		}
		// A blank legacy string is treated like null, so the method then returns null rather than
		// parsing it.
		if (legacyValue != null && !legacyValue.isBlank()) {
			return Set.of(McpProtocolVersion.of(legacyValue));
		}
		return null;
	}
}
