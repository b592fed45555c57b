// Stand-in for the host's type: io.gravitee.arazzo.wasi.RunInput (a bundled document, the workflow to run and its inputs).
package io.gravitee.arazzo.wasi;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.LinkedHashMap;
import java.util.Map;

public record RunInput(JsonNode document, String workflowId, Map<String, JsonNode> inputs) {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private JsonNode document;
        private String workflowId;
        private final Map<String, JsonNode> inputs = new LinkedHashMap<>();

        public Builder document(JsonNode document) {
            this.document = document;
            return this;
        }

        public Builder workflowId(String workflowId) {
            this.workflowId = workflowId;
            return this;
        }

        public Builder input(String name, JsonNode value) {
            inputs.put(name, value);
            return this;
        }

        public RunInput build() {
            return new RunInput(document, workflowId, inputs);
        }
    }
}
