// Stand-in for the host's type: a property of a v4 API.
package io.gravitee.definition.model.v4.property;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class Property {

    private String key;
    private String value;
    private boolean encrypted;
    private boolean dynamic;
}
