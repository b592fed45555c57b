package com.mineza.gamma.authorization.infra.service_provider;

import com.mineza.gamma.authorization.core.scim.exception.ScimDirectoryException;
import com.mineza.gamma.authorization.core.scim.model.ScimCredential;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimTokenSource;

import io.gravitee.common.utils.TimeProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jspecify.annotations.Nullable;

/// Turns a SCIM connection's OAuth2 client credentials into an access token, through
/// [ScimClientCredentialsExchange].
///
/// A fetched token is kept until it expires, so repeated calls for one connection share one exchange. The cache
/// is bounded ([#MAX_CACHED_TOKENS]), and [#evict] drops a connection's token so the next call fetches a new one.
public class HttpScimTokenSource implements ScimTokenSource {

    /// The longest one call waits on a token endpoint.
    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(10);

    /// The most connections whose fetched tokens this keeps at once.
    static final int MAX_CACHED_TOKENS = 100;

    private final ScimClientCredentialsExchange exchange;

    /**
     * Holds in-flight and finished exchanges alike. A failed or expired future stays until a later
     * fetch sweeps it, or until a call for its own key replaces it in `compute`.
     */
    private final ConcurrentMap<Key, CompletableFuture<ScimClientCredentialsExchange.Token>> cache
        = new ConcurrentHashMap<>();

    /// A token source that waits at most [#DEFAULT_TIMEOUT] on a token endpoint.
    ///
    /// @param allowLocalAddress   a loopback or link-local host is reachable
    /// @param allowPrivateAddress a site-local host is reachable
    public HttpScimTokenSource(boolean allowLocalAddress, boolean allowPrivateAddress) {
        this(allowLocalAddress, allowPrivateAddress, DEFAULT_TIMEOUT);
    }

    /// A token source that waits at most `timeout` on a token endpoint.
    public HttpScimTokenSource(boolean allowLocalAddress, boolean allowPrivateAddress, Duration timeout) {
        this(new ScimClientCredentialsExchange(ScimHttpClientFactory.create(timeout),
            allowLocalAddress, allowPrivateAddress, timeout));
    }

    /**
     * Uses the exchange as given. The public constructors build one over a client from
     * ScimHttpClientFactory.
     */
    HttpScimTokenSource(ScimClientCredentialsExchange exchange) {
        this.exchange = exchange;
    }

    @Override
    public String accessToken(ScimCredential credential) {
        // Throws ScimDirectoryException when the connection names no endpoint, before anything is
        // cached.
        Key key = Key.of(credential);

        // Join, or be the one out there fetching. The pending exchange is inserted before it is issued,
        // so concurrent calls against one connection put one POST on the wire, and the rest wait on it.
        CompletableFuture<ScimClientCredentialsExchange.Token> mine = new CompletableFuture<>();
        // `compute` runs atomically per key, so at most one concurrent caller gets `mine` back for
        // a key. That caller alone issues the exchange.
        CompletableFuture<ScimClientCredentialsExchange.Token> holder = cache.compute(key, (k, existing)
            -> isReusable(existing) ? existing : mine);

        if (holder == mine) {
            // Drop entries that are neither reusable nor mine — finished failures and expired tokens —
            // before the bound below is applied.
            cache.values().removeIf(pending -> pending != mine && !isReusable(pending));

            // Which other entries go depends on the map's unspecified iteration order, and
            // in-flight ones may go too. Their waiters still hold the future and get its result;
            // later calls just fetch anew. Example: 101 entries after insertion means one entry
            // other than `key` is dropped.
            Iterator<Key> others = cache.keySet().iterator();
            while (cache.size() > MAX_CACHED_TOKENS && others.hasNext()) {
                if (!others.next().equals(key)) {
                    others.remove();
                }
            }
            try {
                // Runs on this caller's thread with no lock held. Joiners block in `join` until it
                // completes.
                mine.complete(exchange.exchange(credential));
            } catch (Throwable e) {
                // A failed exchange is not kept, so the next call tries again.
                cache.remove(key, mine);
                mine.completeExceptionally(e);
                // Any other throwable reaches the caller through `join` below, wrapped unless it
                // is a ScimDirectoryException.
                if (e instanceof Error error) {
                    // An Error is rethrown as is, not wrapped into a ScimDirectoryException.
                    throw error;
                }
            }
        }
        // The fetcher joins too, so it and every waiter see the same token or the same exception.
        return join(holder, credential).accessToken();
    }

    @Override
    public void evict(ScimCredential credential) {
        // Also drops an in-flight exchange. Its waiters still get its result, but the next call
        // starts a new one.
        cache.remove(Key.of(credential));
    }

    /**
     * Counts in-flight and not-yet-swept stale entries as well as live tokens.
     */
    int cachedEntries() {
        return cache.size();
    }

    /// Waits for the exchange, rethrowing a [ScimDirectoryException] as is and wrapping any other failure in one.
    private static ScimClientCredentialsExchange.Token join(CompletableFuture<ScimClientCredentialsExchange.Token> holder,
                                            ScimCredential credential) {
        try {
            // No timeout of its own; the wait is bounded only by the exchange's timeout.
            return holder.join();
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof ScimDirectoryException scim) {
                throw scim;
            }
            throw new ScimDirectoryException(
                ScimClientCredentialsExchange.failed(credential, HttpScimDirectoryClient.describe(e)), cause);
        }
    }

    private static boolean isReusable(
        @Nullable CompletableFuture<ScimClientCredentialsExchange.Token> pending) {
        if (pending == null) {
            return false;
        }
        // An in-flight exchange is joined whatever lifetime it will turn out to have.
        if (!pending.isDone()) {
            return true; // still in flight, so it can be joined
        }
        ScimClientCredentialsExchange.Token token;
        try {
            token = pending.join();
        } catch (CompletionException | CancellationException e) {
            return false; // a failed exchange is never reused
        }
        // A `null` expiry means the token is handed to this exchange's callers only; the next call
        // fetches again.
        Instant expiresAt = token.expiresAt();
        return expiresAt != null && TimeProvider.instantNow().isBefore(expiresAt);
    }

    /// Everything a fetched token depends on.
    ///
    /// The secret is held as a SHA-256 digest rather than in the clear: it still identifies the credential,
    /// without the cache keeping the secret itself.
    private record Key(String tokenEndpoint,
                       String clientId,
                       String tokenScope,
                       String secretFingerprint) {

        static Key of(ScimCredential credential) {
            // A null principal or scope becomes "", and the scope is stripped, as the request
            // does. So " read " and "read" share one token.
            return new Key(
                ScimClientCredentialsExchange.requireEndpoint(credential),
                credential.principal() == null ? "" : credential.principal(),
                credential.tokenScope() == null ? "" : credential.tokenScope().strip(),
                fingerprint(credential.secret()));
        }

        private static String fingerprint(String secret) {
            try {
                return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(secret.getBytes(StandardCharsets.UTF_8)));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("SHA-256 is required of every JVM", e);
            }
        }
    }
}
