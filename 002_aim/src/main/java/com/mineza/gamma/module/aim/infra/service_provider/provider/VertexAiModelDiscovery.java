package com.mineza.gamma.module.aim.infra.service_provider.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;
import com.mineza.gamma.module.aim.core.authprofile.model.SecretMaterial;
import com.mineza.gamma.module.aim.core.authprofile.model.ServiceAccountKey;
import com.mineza.gamma.module.aim.core.provider.domain_service.ModelTaskTypes;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderCredentialMissingException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderCredentialPublisherIncompatibleException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderModelUnavailableException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderProjectRequiredException;
import com.mineza.gamma.module.aim.core.provider.model.DiscoveryResult;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModel;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ModelDiscoveryPort;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Authenticates against Gemini Enterprise Agent Platform and, with a service-account key, lists the publisher's models.
 * <p>
 * Only a service-account key yields a catalogue. The listing walk is bounded
 * (pages, wall-time) and treats 400/403/404 as "the endpoint is not ours to read"
 * — ending the walk rather than failing the test.
 */
class VertexAiModelDiscovery implements ModelDiscoveryPort {
    private static final String SERVICE_TYPE = "vertex-ai";

    /**
     * A fixed one-message body is enough, since countTokens only has to answer with a 200.
     */
    private static final String GEMINI_COUNT_TOKENS_BODY =
            """
                    {"contents":[{"role":"user","parts":[{"text":"ping"}]}]}""";

    /** How many models are checked at once. */
    static final int VERIFY_CONCURRENCY = 4;

    /** The whole checking pass. */
    static final Duration VERIFY_DEADLINE = Duration.ofSeconds(60);

    /** The whole listing walk. */
    static final Duration LISTING_DEADLINE = Duration.ofSeconds(30);

    /** The most pages the listing walk reads. */
    static final int MAX_LISTING_PAGES = 20;

    /** Entries asked for per listing page. */
    static final int LISTING_PAGE_SIZE = 100;

    /**
     * Matched as substrings of the model id, not as whole words.
     */
    private static final List<String> NOT_CHAT = List.of("embedding", "image", "tts", "-live", "audio");

    /**
     * Page tokens only leave through {@code URLEncoder}; this just rejects garbage.
     */
    private static final Pattern PAGE_TOKEN = Pattern.compile("[A-Za-z0-9._~+/=-]{1,2048}");

    /**
     * Sealed so that the switch in failureOf must handle every step.
     */
    private sealed interface Step permits Step.Location, Step.Probe, Step.Model, Step.Listing {

        /** The project probe: is the endpoint, the project and the region real? */
        record Location() implements Step {}

        /** The probe model that proves the credential. */
        record Probe(String model) implements Step {}

        /** A model we would actually invoke. */
        record Model(String model) implements Step {}

        /** The discovery catalogue. */
        record Listing() implements Step {}
    }

    private static final Step LOCATION = new Step.Location();

    private static final Step LISTING = new Step.Listing();

    private final ProviderHttpClient http;

    private final ObjectMapper objectMapper;

    /**
     * Exchanges a service-account key for the bearer it buys.
     */
    private final GcpServiceAccountTokenExchange tokenExchange;

    /**
     * The model probed for each publisher.
     */
    private final ProbeModels probeModels;

    /**
     * The base URL the requests of a connection go to.
     */
    private final Function<ProviderConnection.VertexAi, String> baseUrlOf;

    private final Duration verifyDeadline;
    private final Duration listingDeadline;

    /**
     * The models probed to prove a connection, one per publisher.
     *
     * @param gemini for {@link ProviderConnection.VertexAi.Publisher#GOOGLE}
     * @param claude for {@link ProviderConnection.VertexAi.Publisher#ANTHROPIC}
     */
    record ProbeModels(String gemini, String claude) {

        /**
         * Both probe ids are checked when the record is built, so a bad id fails at construction
         * rather than on the first test.
         */
        ProbeModels {
            requireModelId("Gemini", gemini);
            requireModelId("Claude", claude);
        }

        private static void requireModelId(String publisher, String model) {
            if (!ProviderConnection.VertexAi.isModelId(model)) {
                throw new IllegalArgumentException(
                        "The Gemini Enterprise Agent Platform " + publisher + " probe model must be a model id, not ["
                        + model + "]");
            }
        }

        /**
         * The model whose invocation will stand in for the whole connection.
         */
        String of(ProviderConnection.VertexAi.Publisher publisher) {
            // The switch is exhaustive, so a new publisher will not compile until it is given a
            // probe model.
            return switch (publisher) {
                case GOOGLE -> gemini;
                case ANTHROPIC -> claude;
            };
        }
    }

    VertexAiModelDiscovery(ProviderHttpClient http, ObjectMapper objectMapper, ProbeModels probeModels) {
        this(
                http,
                objectMapper,
                probeModels,
                new GcpServiceAccountTokenExchange(
                        http, objectMapper, ServiceAccountKey.GOOGLE_TOKEN_URIS, Clock.systemUTC()),
                ProviderConnection.VertexAi::targetUri,
                VERIFY_DEADLINE,
                LISTING_DEADLINE);
    }

    VertexAiModelDiscovery(
            ProviderHttpClient http,
            ObjectMapper objectMapper,
            ProbeModels probeModels,
            GcpServiceAccountTokenExchange tokenExchange,
            Function<ProviderConnection.VertexAi, String> baseUrlOf,
            Duration verifyDeadline,
            Duration listingDeadline) {
        this.http = http;
        this.objectMapper = objectMapper;
        this.probeModels = probeModels;
        this.tokenExchange = tokenExchange;
        this.baseUrlOf = baseUrlOf;
        this.verifyDeadline = verifyDeadline;
        this.listingDeadline = listingDeadline;
    }

    @Override
    public DiscoveryResult testAndDiscover(ProviderConnection connection, SecretMaterial credential) {
        // Any other connection type fails this cast with a ClassCastException.
        var vertexAi = (ProviderConnection.VertexAi) connection;
        // Validation comes first, so listing only starts after the location and probe checks have
        // passed with the same bearer.
        var auth = validate(vertexAi, credential);

        // Only a service account lists models. An API key that passed its probe is reported as
        // verified with no catalogue.
        return credential instanceof SecretMaterial.ServiceAccount
                ? new DiscoveryResult.Listed(list(vertexAi, auth))
                : new DiscoveryResult.Verified();
    }

    @Override
    public DiscoveryResult testAndVerify(ProviderConnection connection, SecretMaterial credential,
            List<String> upstreamIds) {
        var vertexAi = (ProviderConnection.VertexAi) connection;
        var auth = validate(vertexAi, credential);

        verifyEach(vertexAi, upstreamIds, auth, credential instanceof SecretMaterial.ServiceAccount);
        return new DiscoveryResult.Verified();
    }

    private Map<String, String> validate(ProviderConnection.VertexAi connection, SecretMaterial credential) {
        return switch (credential) {
            case SecretMaterial.ServiceAccount serviceAccount -> validateServiceAccount(connection, serviceAccount);
            case SecretMaterial.ApiKey apiKey -> validateApiKey(connection, apiKey);
            // Any other credential kind is rejected before any request is made.
            default -> throw new IllegalArgumentException("A " + credential.getClass().getSimpleName()
                    + " credential cannot authenticate to " + SERVICE_TYPE);
        };
    }

    /**
     * There is nothing to discover without a credential.
     */
    @Override
    public DiscoveryResult discoverWithoutCredential(ProviderConnection connection) {
        // Every call throws, since this provider needs a credential.
        throw new ProviderCredentialMissingException();
    }

    // --- service account -----------------------------------------------------

    /**
     * Mints a bearer, then checks the project location and the probe model with it.
     */
    private Map<String, String> validateServiceAccount(
            ProviderConnection.VertexAi connection, SecretMaterial.ServiceAccount serviceAccount) {
        final String projectId = connection.projectId();
        // A service account cannot be checked without a project, whereas an API key can.
        if (projectId == null) {
            throw new ProviderProjectRequiredException();
        }

        // One token serves both checks and the listing.
        final var bearer = Map.of(
                "Authorization",
                "Bearer " + tokenExchange.accessToken(serviceAccount.serviceAccountKey()));

        // With project "my-proj" and region "us-central1", this is base +
        // "/v1/projects/my-proj/locations/us-central1".
        final var locationUrl = baseUrlOf.apply(connection) + "/v1/projects/" + projectId + "/locations/"
                                + connection.region();
        call(
                connection,
                LOCATION,
                HttpRequest.newBuilder(ProviderHttpClient.uriOf(SERVICE_TYPE, locationUrl)).GET(),
                bearer,
                true);

        final var model = probeModels.of(connection.publisher());
        call(connection, new Step.Probe(model), probe(connection, model), bearer, true);
        return bearer;
    }

    // --- api key -------------------------------------------------------------

    /**
     * Checks that the publisher accepts an API key, then probes its model with the key.
     */
    private Map<String, String> validateApiKey(ProviderConnection.VertexAi connection, SecretMaterial.ApiKey apiKey) {
        // The publisher must accept API keys before any request is sent.
        if (!connection.publisher().accepts(AuthProfileStrategy.API_KEY)) {
            throw new ProviderCredentialPublisherIncompatibleException();
        }

        final var headers = ProviderHttpClient.credentialHeader("x-goog-api-key", apiKey.value());
        final var model = probeModels.of(connection.publisher());
        call(connection, new Step.Probe(model), probe(connection, model), headers, false);
        return headers;
    }

    // --- proving the listed models ------------------------------------------

    /**
     * Every listed model is called, and the answers are read after the last of
     * them, not as each lands.
     * <p>
     * {@code 400/403/404} mean the model is not granted ({@link #modelsUnavailable}); those
     * refusals are reported together once the other answers have been read.
     */
    private void verifyEach(
            ProviderConnection.VertexAi connection, List<String> upstreamIds, Map<String, String> auth,
            boolean serviceAccount) {
        // No pool is created for an empty list, and it counts as verified.
        if (upstreamIds.isEmpty()) {
            return;
        }

        final List<Callable<Void>> calls = upstreamIds.stream()
                .map(model -> (Callable<Void>) () -> {
                    call(connection, new Step.Model(model), probe(connection, model), auth, serviceAccount);
                    return null;
                })
                .toList();

        // Four virtual threads named "vertex-ai-model-check-0", "-1", and so on. They are created
        // per call and shut down in the finally block below.
        final var executor = Executors.newFixedThreadPool(
                VERIFY_CONCURRENCY,
                Thread.ofVirtual().name("vertex-ai-model-check-", 0).factory());
        final List<Future<Void>> answers = calls.stream().map(executor::submit).toList();
        try {
            // One deadline for all calls, not one per call.
            awaitAll(answers, System.nanoTime() + verifyDeadline.toNanos());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the failure is thrown.
            Thread.currentThread().interrupt();
            throw VertexAiFailures.unreachable("the call to Google was interrupted", e);
        } finally {
            // Whatever is still running once the wait is over is stopped.
            executor.shutdownNow();
            answers.forEach(pending -> pending.cancel(true));
        }
        // An Error from any call wins over every other outcome.
        for (final var answer : answers) {
            // This is checked before any answer is read, so an Error outranks refusals and runtime
            // failures, whatever their order.
            if (answer.state() == Future.State.FAILED && answer.exceptionNow() instanceof Error error) {
                throw error;
            }
        }
        final var refused = new ArrayList<String>();
        // Answers are read in upstreamIds order. With ids [a, b, c], if a is refused and b fails
        // with a 500, the result is the refusal of [a] alone and c is never read. If a fails with
        // a 500 and b is refused, the 500 failure is thrown.
        for (int i = 0; i < answers.size(); i++) {
            final var answer = answers.get(i);
            final RuntimeException failure = switch (answer.state()) {
                case SUCCESS -> null;
                case FAILED -> switch (answer.exceptionNow()) {
                    case ProviderModelUnavailableException ignored -> {
                        refused.add(upstreamIds.get(i));
                        yield null;
                    }
                    case RuntimeException runtime -> runtime;
                    case Throwable throwable -> new IllegalStateException(throwable);
                };
                // Not finished by the deadline.
                case RUNNING, CANCELLED -> VertexAiFailures.tooSlow(verifyDeadline);
            };
            if (failure != null) {
                // Refusals already seen take precedence over the other failure.
                throw refused.isEmpty() ? failure : modelsUnavailable(connection, refused, serviceAccount);
            }
        }
        if (!refused.isEmpty()) {
            throw modelsUnavailable(connection, refused, serviceAccount);
        }
    }

    /**
     * Waits until every call has finished, whatever happened to it, or the deadline passes.
     *
     * @throws InterruptedException propagated: the caller re-asserts it
     */
    private static void awaitAll(List<Future<Void>> answers, long deadline) throws InterruptedException {
        for (final var answer : answers) {
            try {
                // Once the shared deadline has passed, the timeout goes to zero or below. A future
                // that has not finished then times out at once, the wait ends, and the finally
                // block cancels it, so the loop below reports it as too slow.
                answer.get(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
            } catch (ExecutionException | CancellationException ignored) {
                // Failures are read back from the futures by the caller.
            } catch (TimeoutException timedOut) {
                return;
            }
        }
    }

    // --- diagnosing refusals -------------------------------------------------

    /**
     * Reports the refused models for this connection's project and region.
     */
    private static RuntimeException modelsUnavailable(
            ProviderConnection.VertexAi connection, List<String> refused, boolean serviceAccount) {
        return VertexAiFailures.modelsUnavailable(
                refused, connection.publisher(), connection.projectId(), connection.region(), !serviceAccount);
    }

    private List<ProviderModel> list(ProviderConnection.VertexAi connection, Map<String, String> bearer) {
        final var publisher = connection.publisher();
        final var base = baseUrlOf.apply(
                // The listing is read from the global catalogue, whatever region the connection names.
                new ProviderConnection.VertexAi(null, "global", publisher,
                        connection.headers()))
                         + "/v1beta1/publishers/" + publisher.pathSegment()
                         + "/models?pageSize=" + LISTING_PAGE_SIZE + "&listAllVersions=true";

        final var deadline = System.nanoTime() + listingDeadline.toNanos();
        final var ids = new LinkedHashMap<String, String>();

        String pageToken = null;
        // The first page is always read, even when the deadline has already passed (page <= 0).
        // The deadline is compared by subtracting nanoTime values so the check holds across a
        // nanoTime wrap. The walk also stops at 20 pages or 2000 distinct ids, whichever comes
        // first.
        for (int page = 0; page < MAX_LISTING_PAGES && ids.size() < 2000
                && (page <= 0 || System.nanoTime() - deadline < 0); page++) {
            final var url =
                    pageToken == null ? base : base + "&pageToken=" + URLEncoder.encode(pageToken, StandardCharsets.UTF_8);
            final var response = send(
                    connection, HttpRequest.newBuilder(ProviderHttpClient.uriOf(SERVICE_TYPE, url)).GET(), bearer);

            // A 400, 403 or 404 on a later page keeps the ids gathered so far. On the first page
            // the result is an empty catalogue, not a failure.
            if (isRefusal(response.statusCode())) {
                // A refusal ends the walk rather than failing discovery.
                break;
            }
            if (response.statusCode() != 200) {
                throw failureOf(connection, LISTING, response, true);
            }

            final var body = read(response);
            for (final var model : body.path("publisherModels")) {
                final var id = modelIdOf(publisher, model);
                // This second cap stops a single page from pushing the count past 2000.
                if (id != null && ids.size() < 2000) {
                    // One entry per case-insensitive id; the first spelling seen is kept.
                    ids.putIfAbsent(id.toLowerCase(Locale.ROOT), id);
                }
            }
            final var next = body.path("nextPageToken").asText("");
            // A token that is missing, empty or fails PAGE_TOKEN ends the walk quietly with what
            // has been gathered.
            if (next.isEmpty() || !PAGE_TOKEN.matcher(next).matches()) {
                break;
            }
            pageToken = next;
        }

        return modelsOf(ids.values());
    }

    private static List<ProviderModel> modelsOf(Collection<String> ids) {
        return ids.stream().map(id -> new ProviderModel(id, null, ModelTaskTypes.infer(id, List.of()), null, null, null, null)).toList();
    }

    /**
     * The model id of a listed entry, or {@code null} when it is not a chat model of the publisher's family.
     * <p>
     * A Claude entry with a version other than {@code default} gets it appended after {@code @}.
     */
    private static @Nullable String modelIdOf(ProviderConnection.VertexAi.Publisher publisher, JsonNode model) {
        final var name = model.path("name").asText("");
        final String prefix = "publishers/" + publisher.pathSegment() + "/models/";
        if (!name.startsWith(prefix)) {
            return null;
        }

        final var base = name.substring(prefix.length());
        final String family = switch (publisher) {
            case GOOGLE -> "gemini-";
            case ANTHROPIC -> "claude-";
        };
        // NOT_CHAT terms match anywhere in the id, so "gemini-embedding-001" and "gemini-x-live"
        // are dropped.
        if (!base.startsWith(family) || NOT_CHAT.stream().anyMatch(base::contains)) {
            return null;
        }

        final var version = model.path("versionId").asText("");
        // Only Anthropic entries carry a version. "claude-foo" with versionId "001" becomes
        // "claude-foo@001", while "default" in any case, or no versionId, leaves "claude-foo".
        // Gemini versions are ignored.
        final boolean dated = publisher == ProviderConnection.VertexAi.Publisher.ANTHROPIC && !version.isEmpty()
                && !"default".equalsIgnoreCase(version);
        final var id = dated ? base + "@" + version : base;

        // The final id, version included, must still pass isModelId or the entry is dropped.
        return ProviderConnection.VertexAi.isModelId(id) ? id : null;
    }

    // --- probing -------------------------------------------------------------

    /**
     * The token-counting request that proves a model answers.
     */
    private HttpRequest.Builder probe(ProviderConnection.VertexAi connection, String model) {
        final var base = baseUrlOf.apply(connection);
        // Without a project, as an API key may allow, the probe goes to the unscoped /v1 path.
        final var scope = connection.projectId() == null
                ? base + "/v1"
                : base + "/v1/projects/" + connection.projectId() + "/locations/" + connection.region();

        final var url = switch (connection.publisher()) {
            case GOOGLE -> scope + "/publishers/google/models/" + model + ":countTokens";
            // Claude uses one shared count-tokens endpoint, and the model is named in the body.
            // Gemini names the model in the path and sends a fixed body.
            case ANTHROPIC -> scope + "/publishers/anthropic/models/count-tokens:rawPredict";
        };
        final var body = switch (connection.publisher()) {
            case GOOGLE -> GEMINI_COUNT_TOKENS_BODY;
            case ANTHROPIC -> claudeCountTokensBody(model);
        };
        return HttpRequest.newBuilder(ProviderHttpClient.uriOf(SERVICE_TYPE, url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body));
    }

    /**
     * The {@code count-tokens:rawPredict} body for a Claude model.
     */
    private String claudeCountTokensBody(String model) {
        final var body = objectMapper.createObjectNode().put("model", model);
        body.putArray("messages").addObject().put("role", "user").put("content", "ping");
        return body.toString();
    }

    // --- calls ---------------------------------------------------------------

    /**
     * Sends the request; returns the decoded answer of a 200, otherwise throws.
     */
    private JsonNode call(
            ProviderConnection.VertexAi connection, Step step, HttpRequest.Builder request, Map<String, String> auth,
            boolean serviceAccount) {
        final var response = send(connection, request, auth);
        if (response.statusCode() != 200) {
            throw failureOf(connection, step, response, serviceAccount);
        }
        return read(response);
    }

    /**
     * Sends the request with the connection's headers and the credential.
     */
    private HttpResponse<byte[]> send(
            ProviderConnection.VertexAi connection, HttpRequest.Builder request, Map<String, String> auth) {
        final var built = request
                .copy() // the given builder is left untouched
                .timeout(ProviderHttpClient.TIMEOUT);
        connection.headers().forEach(built::header);
        // The credential is set after the connection's headers and with setHeader, so it replaces
        // any connection header of the same name instead of sitting beside it.
        auth.forEach(built::setHeader);

        final var withAuth = built.build();
        var client = http.wording(VertexAiFailures.transport(connection));
        client.guard(withAuth.uri());
        return client.send(withAuth, SERVICE_TYPE);
    }

    private JsonNode read(HttpResponse<byte[]> response) {
        try {
            return objectMapper.readTree(response.body());
        } catch (IOException e) {
            throw VertexAiFailures.unreachable("Google's answer could not be read", null);
        }
    }

    /**
     * Turns a non-200 answer into the failure it stands for at this step.
     */
    private RuntimeException failureOf(
            ProviderConnection.VertexAi connection, Step step, HttpResponse<byte[]> response,
            boolean serviceAccount) {
        final int status = response.statusCode();
        final var error = GoogleError.of(objectMapper, response.body());

        // A rejected credential, whichever kind.
        if (status == 401 || error.reasons().contains("API_KEY_INVALID")) {
            return serviceAccount ? VertexAiFailures.rejectedAccessToken() : VertexAiFailures.rejectedApiKey();
        }
        // A disabled API is reported before anything the step would say.
        if (error.reasons().contains("SERVICE_DISABLED")) {
            return VertexAiFailures.serviceDisabled(
                    error.disabledOn() == null ? connection.projectId() : error.disabledOn(),
                    error.activationUrl(),
                    !serviceAccount);
        }
        return switch (step) {
            // After chainFailure, a 404 here means the project is unknown, and a 400 means the
            // region is unusable.
            case Step.Location ignored ->
                chainFailure(connection, status, error, false).orElseGet(() -> status == 404
                        ? VertexAiFailures.projectNotFound(connection.projectId())
                        : VertexAiFailures.regionUnavailable(connection.region()));

            // The permission wording counts Anthropic as a partner model. The location step always
            // passes false.
            case Step.Probe probe ->
                chainFailure(
                                connection,
                                status,
                                error,
                                connection.publisher() == ProviderConnection.VertexAi.Publisher.ANTHROPIC)
                        .orElseGet(() -> {
                            // Only an API key probe with a project gets the not-found-with-key
                            // wording for a 404. Every other 400 or 404 means the publisher's
                            // model is unavailable.
                            if (!serviceAccount && status == 404 && connection.projectId() != null) {
                                return VertexAiFailures.notFoundWithKey(
                                        probe.model(), connection.projectId(), connection.region());
                            }
                            return VertexAiFailures.publisherUnavailable(
                                    connection.publisher(), probe.model(), connection.projectId(), connection.region());
                        });

            case Step.Model model ->
                isRefusal(status)
                        ? VertexAiFailures.modelsUnavailable(
                                List.of(model.model()),
                                connection.publisher(),
                                connection.projectId(),
                                connection.region(),
                                !serviceAccount)
                        : otherFailure(status);
            // Refusals never reach this case, because the listing walk stops on them before
            // calling failureOf.
            case Step.Listing ignored -> otherFailure(status);
        };
    }

    /**
     * A failure read the same way at the location and probe steps; empty when the step must decide.
     */
    private static Optional<RuntimeException> chainFailure(
            ProviderConnection.VertexAi connection, int status, GoogleError error, boolean partnerModel) {
        // A 403 is always decided here. It names a missing project only when Google says
        // CONSUMER_INVALID and the connection has a project.
        if (status == 403) {
            return Optional.of(
                    error.reasons().contains("CONSUMER_INVALID")
                                    && connection.projectId() != null
                            ? VertexAiFailures.projectNotFound(connection.projectId())
                            : VertexAiFailures.permissionDenied(connection.projectId(), partnerModel));
        }
        // A 404 whose body is not a Google error object, on a regional connection, is read as a
        // region that does not serve the endpoint.
        if (status == 404 && !error.fromGoogle() && connection.regional()) {
            return Optional.of(VertexAiFailures.regionUnavailable(connection.region()));
        }
        // 400 and the remaining 404s are left to the step.
        if (status != 400 && status != 404) {
            return Optional.of(otherFailure(status));
        }
        return Optional.empty();
    }

    /**
     * A refusal to serve: 400, 403 or 404.
     */
    private static boolean isRefusal(int status) {
        return status == 400 || status == 403 || status == 404;
    }

    private static RuntimeException otherFailure(int status) {
        // 429 gets its own throttling failure. Every other status is reported as unexpected.
        return status == 429
                ? VertexAiFailures.throttled()
                : VertexAiFailures.unexpectedAnswer(status);
    }

    /**
     * What a Google error body says: its reasons and, for a disabled service, the project and activation link.
     *
     * @param fromGoogle whether the body is a Google error object
     * @param reasons    empty when the body is not a Google error
     * @param disabledOn the project named by the {@code SERVICE_DISABLED} detail
     */
    private record GoogleError(
            boolean fromGoogle, Set<String> reasons, @Nullable String disabledOn, @Nullable String activationUrl) {

        /**
         * Project ids must be 1 to 63 characters of lower-case letters, digits and hyphens,
         * starting with a letter or digit.
         */
        private static final Pattern PROJECT = Pattern.compile("[a-z0-9][a-z0-9-]{0,62}");

        // Only links to Google's console are passed on.
        private static final Set<String> CONSOLE_HOSTS = Set.of(
                "console.developers.google.com",
                "console.cloud.google.com");

        static GoogleError of(ObjectMapper objectMapper, byte[] body) {
            final JsonNode root;
            try {
                root = objectMapper.readTree(body);
            } catch (IOException e) {
                return new GoogleError(false, Set.of(), null, null);
            }
            // A body that is not JSON or has no "error" object yields fromGoogle false with no
            // reasons, so only the status decides.
            if (root == null || !root.path("error").isObject()) {
                return new GoogleError(false, Set.of(), null, null);
            }
            final var reasons = new HashSet<String>();
            String disabledOn = null;
            String activationUrl = null;
            for (final var detail : root.path("error").path("details")) {
                // A detail without a reason is skipped and adds nothing.
                final var reason = detail.path("reason").asText(null);
                if (reason == null) {
                    continue;
                }
                reasons.add(reason);
                // When several SERVICE_DISABLED details appear, the last one sets the project and
                // link.
                if ("SERVICE_DISABLED".equals(reason)) {
                    final var metadata = detail.path("metadata");
                    disabledOn = projectOf(
                            metadata.path("consumer").asText(""), metadata.path("containerInfo").asText(""));
                    activationUrl = consoleUrlOf(metadata.path("activationUrl").asText(""));
                }
            }
            return new GoogleError(true, Set.copyOf(reasons), disabledOn, activationUrl);
        }

        private static @Nullable String projectOf(String consumer, String containerInfo) {
            // "projects/my-proj" gives "my-proj". containerInfo is used only when consumer lacks
            // that prefix. "projects/My_Proj" fails PROJECT and gives null without trying
            // containerInfo.
            final var named =
                    consumer.startsWith("projects/") ? consumer.substring(
                            "projects/".length()) : containerInfo;
            return PROJECT.matcher(named).matches() ? named : null;
        }

        /**
         * The activation URL, only when it points to Google's console.
         */
        private static @Nullable String consoleUrlOf(String url) {
            try {
                final var uri = new URI(url);
                // Anything else is dropped, including an explicit port (even 443), user info, a
                // fragment, or plain http.
                return "https".equals(uri.getScheme())
                                && uri.getHost() != null
                                && CONSOLE_HOSTS.contains(uri.getHost())
                                && uri.getUserInfo() == null
                                && uri.getPort() == -1
                                && uri.getFragment() == null
                        ? uri.toString()
                        : null;
            } catch (URISyntaxException parsing) {
                return null;
            }
        }
    }
}
