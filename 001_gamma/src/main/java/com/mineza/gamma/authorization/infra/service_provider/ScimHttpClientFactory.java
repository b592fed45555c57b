/*
 * Builds a JDK HttpClient pinned to HTTP/1.1 that never follows redirects and uses the caller's
 * connect timeout. The class offers only this static method.
 */
package com.mineza.gamma.authorization.infra.service_provider;

import java.net.http.HttpClient;
import java.time.Duration;

/** Builds the JDK HTTP client the SCIM clients share: HTTP/1.1, no redirects (a redirect could leave the checked address). */
final class ScimHttpClientFactory {

    private ScimHttpClientFactory() {}

    static HttpClient create(Duration connectTimeout) {
        return HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .followRedirects(HttpClient.Redirect.NEVER)
            .connectTimeout(connectTimeout)
            .build();
    }
}
