// Stand-in for the host's page source fetcher: a page whose source is a URL gets the content read from it.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.documentation.domain_service.PageSourceDomainService;
import io.gravitee.apim.core.documentation.model.Page;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import org.springframework.stereotype.Component;

@Component
public class HttpPageSourceDomainService implements PageSourceDomainService {

    private final HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(10)).build();

    @Override
    public void setContentFromSource(Page page) {
        Object source = page.getSource();
        Object url = source instanceof Map<?, ?> map ? map.get("url") : source;
        if (url == null) {
            return;
        }
        try {
            HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(URI.create(url.toString())).timeout(Duration.ofSeconds(15)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() / 100 == 2) {
                page.setContent(response.body());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Page source could not be read: " + e.getMessage(), e);
        }
    }
}
