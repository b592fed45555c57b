// Stand-in for the host's definition fetch: an HTTP GET of the URL, guarded by the import whitelist and private-host setting.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.api.domain_service.FetchApiDefinitionFromUrlDomainService;
import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.apim.core.exception.ValidationDomainException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import org.springframework.stereotype.Component;

@Component
public class HttpFetchApiDefinitionFromUrlDomainService implements FetchApiDefinitionFromUrlDomainService {

    private final HttpClient client = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(10))
        .build();

    @Override
    public String fetch(String organizationId, String url, List<String> whitelist, boolean allowPrivate) {
        URI uri;
        try {
            uri = URI.create(url.trim());
        } catch (IllegalArgumentException e) {
            throw new ValidationDomainException("Invalid definition URL: " + url);
        }
        if (uri.getHost() == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            throw new ValidationDomainException("Invalid definition URL: " + url);
        }
        if (whitelist != null && !whitelist.isEmpty() && whitelist.stream().noneMatch(url::startsWith)) {
            throw new ValidationDomainException("The URL " + url + " is not in the import whitelist");
        }
        if (!allowPrivate && isPrivate(uri.getHost())) {
            throw new ValidationDomainException("Importing from the private host " + uri.getHost() + " is not allowed");
        }
        try {
            HttpResponse<String> response = client.send(
                HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30)).GET().build(),
                HttpResponse.BodyHandlers.ofString()
            );
            if (response.statusCode() / 100 != 2) {
                throw new ValidationDomainException("Fetching " + url + " answered HTTP " + response.statusCode());
            }
            return response.body();
        } catch (IOException e) {
            throw new TechnicalDomainException("Unable to fetch " + url, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new TechnicalDomainException("Interrupted while fetching " + url, e);
        }
    }

    private static boolean isPrivate(String host) {
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress()) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            throw new ValidationDomainException("Unknown host " + host);
        }
    }
}
