// Stand-in for the host's type: io.gravitee.arazzo.wasi.BundleInput (a document and the source descriptions to inline).
package io.gravitee.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.LinkedHashMap;
import java.util.Map;

public record BundleInput(JsonNode document, Map<String, String> sources) {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private JsonNode document;
        private final Map<String, String> sources = new LinkedHashMap<>();

        public Builder document(JsonNode document) {
            this.document = document;
            return this;
        }

        public Builder source(String name, String content) {
            sources.put(name, content);
            return this;
        }

        public BundleInput build() {
            return new BundleInput(document, sources);
        }
    }
}
