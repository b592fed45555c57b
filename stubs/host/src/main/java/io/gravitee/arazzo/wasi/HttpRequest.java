// Stand-in for the host's type: io.gravitee.arazzo.wasi.HttpRequest (one HTTP step the engine asks to send).
package io.gravitee.arazzo.wasi;

import java.util.Map;

public record HttpRequest(String method, String url, Map<String, String> headers, String body, Integer timeoutSeconds) {}
