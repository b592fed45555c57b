/*
 * Loads a registry list from an operator-configured HTTPS URL or from a bundled classpath
 * resource, leaving subclasses to turn the raw bytes into entries through parse. load() tries the
 * remote URL first when it is enabled and falls back to the bundled copy on any failure, recording
 * in lastLoadAuthoritative whether the result came from the configured source. tryRefresh() only
 * tries the remote and returns empty on failure, so callers keep what they already hold.
 * usableModels and requireUsable are helpers for parse implementations that filter out incomplete
 * entries.
 */
package com.mineza.gamma.module.aim.catalog.imports;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Loads a registry file, either from an operator-configured remote URL or from the bundled copy — see {@link #load()}.
 *
 * @param <T> the element type
 */
public abstract class RegistryFileLoader<T> {

  /**
   * Unknown JSON properties are ignored, so payloads that carry extra fields still parse.
   */
  protected static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  private final String label;
  private final String bundledResource;
  private final boolean remoteEnabled;
  private final String remoteUrl;
  private final HttpClient httpClient;

  /**
   * Starts true and is set by each load(): false only when remote loading was enabled but the
   * bundled copy had to be used instead. tryRefresh() never changes it.
   */
  private boolean lastLoadAuthoritative = true;

  protected RegistryFileLoader(String label, String bundledResource, boolean remoteEnabled, String remoteUrl, HttpClient httpClient) {
    this.label = label;
    this.bundledResource = bundledResource;
    this.remoteEnabled = remoteEnabled;
    this.remoteUrl = remoteUrl;
    this.httpClient = httpClient;
  }

  public boolean lastLoadAuthoritative() {
    return lastLoadAuthoritative;
  }

  /**
   * Only the connect timeout is set here; fetchRemote adds the per-request timeout.
   */
  protected static HttpClient defaultHttpClient() {
    return HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(TIMEOUT_SECONDS)).build();
  }

  /**
   * Used for both remote and bundled bytes. An IOException makes a remote load fall back, makes
   * tryRefresh return empty, and turns a bundled load into an IllegalStateException.
   */
  protected abstract List<T> parse(final byte[] payload) throws IOException;

  /**
   * A null list becomes empty, and null models or models with a null or blank id are dropped; e.g.
   * [A(id "x"), null, B(id " ")] keeps only A.
   */
  protected static List<ProviderModelCandidate> usableModels(final @Nullable List<ProviderModelCandidate> models) {
    return models == null
      ? List.of()
      : models.stream().filter(model -> model != null && isPresent(model.id())).toList();
  }

  protected static boolean isPresent(final @Nullable String value) {
    return value != null && !value.isBlank();
  }

  /**
   * read is the count before filtering. An empty result throws, so a remote payload with nothing
   * usable falls back to the bundled copy; read 5 and kept 4 logs "Ignored 1 unusable … entry of
   * 5".
   */
  protected List<T> requireUsable(final int read, final List<T> kept) throws IOException {
    if (kept.isEmpty()) {
      throw new IOException(label + " holds no usable entry");
    }
    if (kept.size() < read) {
      log.warn(
        "Ignored {} unusable {} entr{} of {}",
        read - kept.size(),
        label,
        read - kept.size() == 1 ? "y" : "ies",
        read
      );
    }
    return kept;
  }

  /**
   * Loads the registry entries: fetched from the operator-provided remote URL when provisioning is enabled, otherwise
   * (or when the remote fetch fails) read from the bundled copy.
   *
   * @return the loaded entries
   * @throws IllegalStateException when the bundled copy is missing or cannot be read
   */
  public List<T> load() {
    if (isRemoteEnabled()) {
      try {
        // The trim lets surrounding whitespace in the configured URL pass URI.create;
        // isRemoteEnabled has already ruled out null and blank.
        final List<T> remote = fetchRemote(remoteUrl.trim());
        log.info("Loaded {} {} from {}", remote.size(), label, remoteUrl);
        lastLoadAuthoritative = true;
        return remote;
      } catch (final InterruptedException e) {
        // Restores the interrupt flag that was cleared when the exception was thrown.
        Thread.currentThread().interrupt();
        log.warn("Interrupted while fetching {} from {}; falling back to the bundled copy", label, remoteUrl);
      } catch (final Exception e) {
        log.warn("Could not fetch {} from {} ({}); falling back to the bundled copy", label, remoteUrl, e.getMessage());
      }
      lastLoadAuthoritative = false;
      return loadBundled();
    }
    lastLoadAuthoritative = true;
    return loadBundled();
  }

  /* Whether a remote URL is operator-configured and enabled (remote-first with bundled fallback). */
  public boolean isRemoteEnabled() {
    return remoteEnabled && remoteUrl != null && !remoteUrl.isBlank();
  }

  /**
   * Fetches the remote payload, returning {@link Optional#empty()} when remote loading is disabled or the fetch fails
   * (the caller keeps its current entries).
   */
  public Optional<List<T>> tryRefresh() {
    if (!isRemoteEnabled()) {
      return Optional.empty();
    }
    try {
      return Optional.of(fetchRemote(remoteUrl.trim()));
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      log.warn("Interrupted while refreshing {} from {}; keeping the current entries", label, remoteUrl);
      return Optional.empty();
    } catch (final Exception e) {
      log.warn("Could not refresh {} from {} ({}); keeping the current entries", label, remoteUrl, e.getMessage());
      return Optional.empty();
    }
  }

  private List<T> fetchRemote(final String url) throws IOException, InterruptedException {
    final URI uri = URI.create(url);
    // A relative URI has no scheme and maps to "", which is then rejected like http.
    final String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    if (!"https".equals(scheme)) {
      throw new IOException(label + " URL must use https");
    }
    final HttpRequest request = HttpRequest.newBuilder(uri)
      .timeout(Duration.ofSeconds(TIMEOUT_SECONDS))
      .header("Accept", "application/json")
      .GET()
      .build();
    final HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
    if (response.statusCode() < 200 || response.statusCode() >= 300) {
      throw new IOException(label + " fetch returned HTTP " + response.statusCode());
    }
    try (final InputStream in = response.body()) {
      final byte[] bytes = in.readNBytes(MAX_BYTES);
      // One extra byte is probed after the cap, so a payload over the limit is rejected instead of
      // being parsed truncated; exactly 4 MiB passes.
      if (in.read() != -1) {
        throw new IOException(label + " payload exceeds the maximum allowed size of " + MAX_BYTES + " bytes");
      }
      return parse(bytes);
    }
  }

  private List<T> loadBundled() {
    try (final InputStream stream = RegistryFileLoader.class.getResourceAsStream(bundledResource)) {
      if (stream == null) {
        throw new IllegalStateException("Missing bundled " + label + " " + bundledResource);
      }
      return parse(stream.readAllBytes());
    } catch (final IOException e) {
      throw new IllegalStateException("Unable to load bundled " + label, e);
    }
  }

  private static final Logger log = NodeLoggerFactory.getLogger(RegistryFileLoader.class);

  /*
   * URL-provisioning timeout and safety cap on a remote payload.
   */
  private static final int TIMEOUT_SECONDS = 10;
  /**
   * 4 × 1024 × 1024 = 4,194,304 bytes.
   */
  private static final int MAX_BYTES = 4 * 1024 * 1024;
}
