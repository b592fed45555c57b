package com.mineza.gamma.module.aim.core.deployable.port.service_provider;

import com.mineza.gamma.module.aim.core.deployable.model.HttpClientOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Optional;

/** Port for sending an HTTP request to a dynamic property provider endpoint. */
public interface DynamicPropertyHttpClient {
  /**
   * Sends request to uri with options. IOException covers transport failures; InterruptedException
   * is thrown when the waiting thread is interrupted.
   */
  RemoteHttpResponse send(URI uri, Request request, ConnectionOptions options) throws IOException, InterruptedException;

  /** The outbound request: HTTP method, headers and optional body. */
  record Request(String method, List<Header> headers, Optional<String> body) {
    /** A request header. */
    public record Header(String name, String value) {}
  }

  /** The connection inputs: client options, proxy and SSL settings. */
  record ConnectionOptions(HttpClientOptions httpClientOptions, Proxy proxy, Ssl ssl) {
    /**
     * Outbound proxy settings. type is a free-form string, so its value is not checked by this
     * record.
     */
    public record Proxy(
        boolean enabled,
        boolean useSystemProxy,
        String host,
        int port,
        String type,
        String username,
        String password) {}

    /**
     * trustAll and verifyHostname are separate flags, passed alongside the trust-store and
     * key-store settings.
     */
    public record Ssl(boolean trustAll, boolean verifyHostname, TrustStore trustStore, KeyStore keyStore) {}

    /** Trust-store settings. */
    public record TrustStore(String type, String path, String content, String password) {}

    /** Key-store settings. */
    public record KeyStore(
        String type,
        String path,
        String content,
        String password,
        String keyPassword,
        String certPath,
        String certContent,
        String keyPath,
        String keyContent) {}
  }

  /** The response with its body as a stream. */
  record RemoteHttpResponse(
      int statusCode, Optional<String> location, long declaredContentLength, String contentType, InputStream body) {}
}
