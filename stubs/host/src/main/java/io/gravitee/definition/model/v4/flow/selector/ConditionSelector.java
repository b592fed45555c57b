// Stand-in for the host's type: a flow selector on an expression.
package io.gravitee.definition.model.v4.flow.selector;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConditionSelector extends Selector {

    private String condition;

    @Override
    public SelectorType getType() {
        return SelectorType.CONDITION;
    }
}
