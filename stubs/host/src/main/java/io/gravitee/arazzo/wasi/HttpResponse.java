// Stand-in for the host's type: io.gravitee.arazzo.wasi.HttpResponse (the answer to one HTTP step).
package io.gravitee.arazzo.wasi;

import java.util.Map;

public record HttpResponse(int statusCode, Map<String, String> headers, String body) {}
