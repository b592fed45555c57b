// Stand-in for the host's type: the HTTP listener of a v4 API.
package io.gravitee.definition.model.v4.listener.http;

import io.gravitee.definition.model.v4.listener.Listener;
import io.gravitee.definition.model.v4.listener.entrypoint.Entrypoint;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HttpListener extends Listener {

    private List<Path> paths;
    private List<Entrypoint> entrypoints;
    private Cors cors;
    private RequestValidation requestValidation;
}
