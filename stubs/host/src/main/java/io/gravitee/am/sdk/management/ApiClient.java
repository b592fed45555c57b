// Stand-in for the host's type: the identity server's (AM) management SDK client, calling its REST API over Vert.x.
package io.gravitee.am.sdk.management;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.vertx.core.Future;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.client.HttpRequest;
import io.vertx.ext.web.client.WebClient;
import java.util.Map;

public class ApiClient {

    private final WebClient webClient;
    private final String basePath;
    private final String accessToken;
    private final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public ApiClient(WebClient webClient, String basePath, String accessToken) {
        this.webClient = webClient;
        this.basePath = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
        this.accessToken = accessToken;
    }

    public String getBasePath() {
        return basePath;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public WebClient getWebClient() {
        return webClient;
    }

    /** Sends one call; a non-2xx answer fails the future with {@link ApiException}. A null type reads no body. */
    public <T> Future<T> invoke(HttpMethod method, String path, Map<String, Object> query, Object body, JavaType type) {
        HttpRequest<Buffer> request = webClient.requestAbs(method, basePath + path).bearerTokenAuthentication(accessToken).putHeader("Accept", "application/json");
        query.forEach((name, value) -> {
            if (value instanceof Iterable<?> values) {
                values.forEach(v -> request.addQueryParam(name, String.valueOf(v)));
            } else if (value != null) {
                request.addQueryParam(name, String.valueOf(value));
            }
        });
        Future<io.vertx.ext.web.client.HttpResponse<Buffer>> sent;
        try {
            sent = body == null ? request.send() : request.putHeader("Content-Type", "application/json").sendBuffer(Buffer.buffer(objectMapper.writeValueAsBytes(body)));
        } catch (Exception e) {
            return Future.failedFuture(e);
        }
        return sent.compose(response -> {
            if (response.statusCode() / 100 != 2) {
                return Future.failedFuture(new ApiException(response.statusCode(), response.bodyAsString()));
            }
            if (type == null || response.body() == null || response.body().length() == 0) {
                return Future.succeededFuture();
            }
            try {
                T value = objectMapper.readValue(response.body().getBytes(), type);
                return Future.succeededFuture(value);
            } catch (Exception e) {
                return Future.failedFuture(e);
            }
        });
    }

    /** Encodes one path segment. */
    public static String segment(String value) {
        return java.net.URLEncoder.encode(value, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
    }
}
