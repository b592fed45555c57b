// Stand-in for the host's type: a flow selector on the request path and method.
package io.gravitee.definition.model.v4.flow.selector;

import io.gravitee.common.http.HttpMethod;
import io.gravitee.definition.model.flow.Operator;
import java.util.Set;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HttpSelector extends Selector {

    @Builder.Default
    private String path = "/";

    @Builder.Default
    private Operator pathOperator = Operator.STARTS_WITH;

    private Set<HttpMethod> methods;

    @Override
    public SelectorType getType() {
        return SelectorType.HTTP;
    }
}
