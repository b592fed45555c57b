// Stand-in for the host's type: a flow of an API or plan definition.
package io.gravitee.definition.model.v4.flow;

import io.gravitee.definition.model.v4.flow.selector.Selector;
import io.gravitee.definition.model.v4.flow.step.Step;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class Flow {

    private String id;
    private String name;

    @Builder.Default
    private boolean enabled = true;

    private List<Selector> selectors;

    @Builder.Default
    private List<Step> request = new ArrayList<>();

    @Builder.Default
    private List<Step> response = new ArrayList<>();

    private List<Step> subscribe;
    private List<Step> publish;
    private Set<String> tags;
}
