// Stand-in for the host's type: a property of an API as the REST layer sees it.
package io.gravitee.rest.api.model.v4.api.properties;

import io.gravitee.definition.model.v4.property.Property;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class PropertyEntity extends Property {

    private boolean encryptable;

    public PropertyEntity(Property property) {
        super(property.getKey(), property.getValue(), property.isEncrypted(), property.isDynamic());
        this.encryptable = property instanceof PropertyEntity entity && entity.isEncryptable();
    }
}
