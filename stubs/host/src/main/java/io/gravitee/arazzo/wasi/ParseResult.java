// Stand-in for the host's type: io.gravitee.arazzo.wasi.ParseResult (a parsed Arazzo document).
package io.gravitee.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;

public record ParseResult(JsonNode document) {}
