// Stand-in for the host's type: an entrypoint of a listener.
package io.gravitee.definition.model.v4.listener.entrypoint;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@lombok.EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
public class Entrypoint extends AbstractEntrypoint {}
