// Stand-in for the host's type: the common part of an entrypoint.
package io.gravitee.definition.model.v4.listener.entrypoint;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
@NoArgsConstructor
public abstract class AbstractEntrypoint {

    private String type;
    private String configuration;
}
