// Stand-in for the host's type: a path an HTTP listener serves.
package io.gravitee.definition.model.v4.listener.http;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Path {

    private String host;

    @Builder.Default
    private String path = "/";

    private boolean overrideAccess;
}
