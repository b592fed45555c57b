// Stand-in for the host's type: a listener of a v4 API.
package io.gravitee.definition.model.v4.listener;

import io.gravitee.definition.model.v4.listener.entrypoint.Entrypoint;
import java.util.List;

public abstract class Listener {

    public abstract List<Entrypoint> getEntrypoints();
}
