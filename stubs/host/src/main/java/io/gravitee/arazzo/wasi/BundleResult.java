// Stand-in for the host's type: io.gravitee.arazzo.wasi.BundleResult (an Arazzo document with its source descriptions inlined).
package io.gravitee.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;

public record BundleResult(JsonNode bundledDocument) {}
