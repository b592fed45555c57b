// Stand-in for the host's type: a flow selector on MCP methods.
package io.gravitee.definition.model.v4.flow.selector;

import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class McpSelector extends Selector {

    private Set<String> methods;

    @Override
    public SelectorType getType() {
        return SelectorType.MCP;
    }
}
