package com.mineza.gamma.module.aim.catalog.imports;

import com.fasterxml.jackson.core.type.TypeReference;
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
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * Loads the LLM provider integration catalog.
 *
 * <p>The catalog is a single JSON document (an array of {@link SourceIntegrationTemplate}).
 * It can come from:
 *
 * <ul>
 *   <li>the bundled fallback file packaged at {@value #BUNDLED_RESOURCE}, or</li>
 *   <li>a remote HTTPS JSON URL.</li>
 * </ul>
 *
 * <p>When a remote URL is configured, a failed fetch (network error, non-2xx status,
 * unparseable JSON) is logged and falls back to the bundled file.
 */
public class LlmProvidersTemplateLoader {

    private static final Logger log = NodeLoggerFactory.getLogger(LlmProvidersTemplateLoader.class);

    private static final String BUNDLED_RESOURCE = "/catalog-integrations/llm-providers.json";
    /**
     * Used for both the connect timeout and the per-request timeout.
     */
    private static final int TIMEOUT_SECONDS = 10;

    /**
     * Maximum accepted size of the remote JSON payload; bounding it protects
     * against an unbounded read.
     */
    private static final int MAX_BYTES = 4 * 1024 * 1024;

    /**
     * Unknown fields are ignored, so documents carrying extra properties still parse.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(
        DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
        false
    );

    private final boolean remoteEnabled;
    private final String remoteUrl;
    private final HttpClient httpClient;
    /**
     * Written by load() and read by lastLoadAuthoritative(); it is not volatile.
     */
    private boolean lastLoadAuthoritative = true;

    public LlmProvidersTemplateLoader(boolean remoteEnabled, String remoteUrl) {
        this(
            remoteEnabled,
            remoteUrl,
            HttpClient
                .newBuilder()
                .connectTimeout(Duration.ofSeconds(TIMEOUT_SECONDS))
                .build()
        );
    }

    /** Allows supplying a custom {@link HttpClient}. */
    LlmProvidersTemplateLoader(boolean remoteEnabled, String remoteUrl, HttpClient httpClient) {
        this.remoteEnabled = remoteEnabled;
        this.remoteUrl = remoteUrl;
        this.httpClient = httpClient;
    }

    public List<SourceIntegrationTemplate> load() {
        // A null or blank URL counts as no remote, the same test as isRemoteEnabled.
        if (remoteEnabled && remoteUrl != null && !remoteUrl.isBlank()) {
            try {
                // The URL is trimmed before fetching but logged as configured.
                List<SourceIntegrationTemplate> remote = fetchRemote(remoteUrl.trim());
                log.info("Loaded {} LLM provider templates from {}", remote.size(), remoteUrl);
                lastLoadAuthoritative = true;
                return remote;
            } catch (InterruptedException e) {
                // The exception is swallowed, so the interrupt flag is restored for callers.
                Thread.currentThread().interrupt();
                log.warn(
                    "Interrupted while fetching LLM providers from {}; falling back to the bundled catalog",
                    remoteUrl
                );
            } catch (Exception e) {
                // Log at WARN and fall back to the bundled catalog.
                log.warn(
                    "Could not fetch LLM providers from {} ({}); falling back to the bundled catalog",
                    remoteUrl,
                    e.getMessage()
                );
            }
            // Remote was configured but unusable: the bundled (possibly stale) catalog is
            // served instead, so the result is recorded as not authoritative.
            lastLoadAuthoritative = false;
            return loadBundled();
        }
        // No remote is configured, so the bundled catalog is the expected source.
        lastLoadAuthoritative = true;
        return loadBundled();
    }

    /** Whether a remote catalog URL is configured. */
    public boolean isRemoteEnabled() {
        return remoteEnabled && remoteUrl != null && !remoteUrl.isBlank();
    }

    /**
     * Whether the last {@link #load()} produced a set of templates that reflects the
     * configured remote source (either a successful fetch, or no remote configured).
     * {@code false} when a remote was configured but the load fell back to the bundled
     * catalog.
     */
    public boolean lastLoadAuthoritative() {
        return lastLoadAuthoritative;
    }

    /**
     * Re-fetches the configured remote catalog.
     *
     * <p>Unlike {@link #load()}, a failure is <em>not</em> replaced by the bundled
     * catalog. The caller keeps its current templates whenever this returns empty.
     *
     * @return the freshly parsed (and header-defaulted) templates, or empty
     *     when no remote is configured or the fetch failed (already logged at WARN)
     */
    public Optional<List<SourceIntegrationTemplate>> tryRefresh() {
        if (!isRemoteEnabled()) {
            return Optional.empty();
        }
        try {
            // A malformed URL makes URI.create throw IllegalArgumentException, which lands in the
            // generic catch below.
            return Optional.of(fetchRemote(remoteUrl.trim()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn(
                "Interrupted while refreshing LLM providers from {}; keeping the current templates",
                remoteUrl
            );
        } catch (Exception e) {
            log.warn(
                "Could not refresh LLM providers from {} ({}); keeping the current templates",
                remoteUrl,
                e.getMessage()
            );
        }
        return Optional.empty();
    }

    private List<SourceIntegrationTemplate> fetchRemote(String url) throws IOException, InterruptedException {
        URI uri = URI.create(url);
        // The scheme check is case-insensitive. A URL without a scheme yields an empty string and
        // is rejected.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"https".equals(scheme)) {
            throw new IOException("LLM providers URL must use https");
        }
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(TIMEOUT_SECONDS)).header(
            "Accept",
            "application/json"
        ).GET().build();
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() >= 200 && response.statusCode() < 300) {
            try (InputStream in = response.body()) {
                // Reads at most MAX_BYTES (4,194,304), then probes one more byte: exactly 4 MiB is
                // accepted, one byte more is rejected.
                byte[] bytes = in.readNBytes(MAX_BYTES);
                if (in.read() != -1) {
                    throw new IOException(
                        "LLM providers payload exceeds the maximum allowed size of " + MAX_BYTES + " bytes"
                    );
                }
                return parse(bytes);
            }
        }
        throw new IOException("LLM providers fetch returned HTTP " + response.statusCode());
    }

    private List<SourceIntegrationTemplate> loadBundled() {
        try (InputStream stream = LlmProvidersTemplateLoader.class.getResourceAsStream(BUNDLED_RESOURCE)) {
            // A missing bundled resource is fatal, because there is nothing further to fall back
            // to.
            if (stream == null) {
                throw new IllegalStateException(
                    "Missing bundled provider integration catalog " + BUNDLED_RESOURCE
                );
            }
            return parse(stream.readAllBytes());
        } catch (IOException e) {
            throw new IllegalStateException("Unable to load bundled provider integration catalog", e);
        }
    }

    private static List<SourceIntegrationTemplate> parse(byte[] bytes) throws IOException {
        List<SourceIntegrationTemplate> templates = MAPPER.readValue(bytes, new TypeReference<>() {});
        // Every template, remote or bundled, goes through API-key header defaulting.
        return templates.stream().map(LlmProvidersTemplateLoader::withDefaultedApiKeyHeader).toList();
    }

    /**
     * Per-provider API-key header used when a template names none: Google uses
     * {@code x-goog-api-key}, Anthropic {@code x-api-key}; all other providers
     * use the {@code Authorization} default.
     */
    private static final Map<String, String> API_KEY_HEADER_BY_SOURCE_KIND = Map.of(
        "llm.provider.google", "x-goog-api-key",
        "llm.provider.anthropic", "x-api-key"
    );
    private static final String DEFAULT_API_KEY_HEADER = "Authorization";
    private static final String API_KEY_AUTH_TYPE = "api-key";

    /**
     * API-key credentials travel in the header the provider expects. Templates may
     * name it explicitly; otherwise the provider's own header from
     * {@link #API_KEY_HEADER_BY_SOURCE_KIND} applies.
     */
    private static SourceIntegrationTemplate withDefaultedApiKeyHeader(SourceIntegrationTemplate template) {
        // authType is matched case-insensitively; sourceKind must match the map keys exactly.
        boolean apiKey = API_KEY_AUTH_TYPE.equalsIgnoreCase(template.authType());
        boolean hasHeader = template.headerName() != null && !template.headerName().isBlank();
        if (apiKey && !hasHeader) {
            // A null sourceKind is handled first, because lookups with a null key on a Map.of map
            // throw NullPointerException.
            String header = template.sourceKind() == null
                ? DEFAULT_API_KEY_HEADER
                : API_KEY_HEADER_BY_SOURCE_KIND.getOrDefault(
                    template.sourceKind(),
                    DEFAULT_API_KEY_HEADER
                );
            // Only api-key templates without a non-blank header are rewritten; all others are
            // returned unchanged.
            return template.withHeaderName(header);
        }
        return template;
    }
}
