// Stand-in for the host's type: io.gravitee.arazzo.wasi.HttpExecutor (sends the engine's HTTP steps).
package io.gravitee.arazzo.wasi;

import java.io.IOException;

@FunctionalInterface
public interface HttpExecutor {
    HttpResponse execute(HttpRequest request) throws IOException;
}
