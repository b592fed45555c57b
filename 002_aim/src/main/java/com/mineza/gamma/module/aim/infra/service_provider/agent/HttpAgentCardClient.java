/*
 * Fetches an agent card with a single GET, adding authentication from the given AgentCardAuth, and
 * hands the raw status, Location header, declared length and body stream back to the caller. A
 * client-credentials token is requested for every call that carries OAuth settings. A rejected
 * token becomes an AuthRequiredException, so callers can tell missing credentials apart from
 * transport errors.
 */
package com.mineza.gamma.module.aim.infra.service_provider.agent;

import com.mineza.gamma.module.aim.core.agent.model.AgentCardAuth;
import com.mineza.gamma.module.aim.core.agent.port.service_provider.AgentCardClient;
import com.mineza.gamma.module.aim.infra.service_provider.oauth.OAuthClientCredentialsTokenClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.springframework.stereotype.Component;

/** Fetches an agent card over HTTP; redirects are returned to the caller, which follows them. */
@Component
public class HttpAgentCardClient implements AgentCardClient {

    private final OAuthClientCredentialsTokenClient tokenClient;
    /**
     * The client never follows redirects, so a 3xx status and its Location value reach the caller
     * unchanged. Connect attempts give up after 10 seconds.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build();

    public HttpAgentCardClient(OAuthClientCredentialsTokenClient tokenClient) {
        this.tokenClient = tokenClient;
    }

    @Override
    public AgentCardHttpResponse get(URI uri, AgentCardAuth auth) throws IOException, InterruptedException {
        // The 15-second timeout covers the whole request, while the 10-second limit above covers
        // only connecting.
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(15)).header("Accept", "application/json").GET();
        // OAuth settings take precedence over a static header. With neither, the request goes out
        // with no credentials.
        if (auth.hasOAuth()) {
            var oauth = auth.oauth();
            try {
                request.header("Authorization", "Bearer " + tokenClient.fetchToken(oauth.tokenUrl(), oauth.clientId(), oauth.clientSecret(), oauth.scope()));
            } catch (OAuthClientCredentialsTokenClient.TokenRejectedException e) {
                // Only a token rejection is translated. Other failures from the token client
                // propagate as thrown.
                throw new AuthRequiredException(e.getMessage(), e);
            }
        } else if (auth.hasStaticHeader()) {
            request.header(auth.headerName(), auth.headerValue());
        }
        // The body is read lazily as a stream, and whoever receives the response must consume or
        // close it to release the connection.
        HttpResponse<InputStream> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        // The length is -1 when the response carries no Content-Length header.
        return new AgentCardHttpResponse(
            response.statusCode(),
            response.headers().firstValue("Location"),
            response.headers().firstValueAsLong("Content-Length").orElse(-1L),
            response.body());
    }
}
