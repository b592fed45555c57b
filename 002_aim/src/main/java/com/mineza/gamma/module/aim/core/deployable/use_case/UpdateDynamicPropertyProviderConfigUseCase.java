/*
 * Validates and stores an API's dynamic-property provider config, then keeps its polling schedule
 * in step with it. execute loads the stored config once and passes it to helpers that merge
 * secrets. A newly typed header value, proxy password or store password is encrypted, and a blank
 * one takes the stored ciphertext. Validation failures throw
 * InvalidDynamicPropertyProviderConfigException before anything is saved. After the save, the
 * saved enabled flag decides whether the coordinator reschedules or cancels.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DynamicPropertyPollDomainService;
import com.mineza.gamma.module.aim.core.deployable.exception.DynamicPropertyPollException;
import com.mineza.gamma.module.aim.core.deployable.exception.InvalidDynamicPropertyProviderConfigException;
import com.mineza.gamma.module.aim.core.deployable.model.DynamicPropertyProviderConfig;
import com.mineza.gamma.module.aim.core.deployable.model.HttpClientOptions;
import com.mineza.gamma.module.aim.core.deployable.model.KeyStore;
import com.mineza.gamma.module.aim.core.deployable.model.ProxyOptions;
import com.mineza.gamma.module.aim.core.deployable.model.SslOptions;
import com.mineza.gamma.module.aim.core.deployable.model.TrustStore;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDynamicPropertyProviderConfigCommand;
import com.mineza.gamma.module.aim.core.deployable.port.repository.DynamicPropertyProviderConfigRepository;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.CronScheduleClient;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DynamicPropertyScheduleCoordinator;
import com.mineza.gamma.module.aim.core.shared.net.HostResolver;
import com.mineza.gamma.module.aim.core.shared.port.CredentialEncryptor;

import io.gravitee.apim.core.UseCase;

import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Replaces the dynamic-property-provider configuration. Enabling
 * requires a valid public URL, an HTTP method and a cron schedule;
 * those checks are skipped when the provider is being disabled, in
 * which case the stored headers, proxy and SSL settings are kept.
 */
@UseCase
public class UpdateDynamicPropertyProviderConfigUseCase {

    // Smallest allowed gap between two cron fire times
    private static final int MIN_INTERVAL_SECONDS = 60;

    private final DynamicPropertyProviderConfigRepository repository;
    private final CredentialEncryptor credentialEncryptor;
    private final DynamicPropertyScheduleCoordinator scheduleCoordinator;
    private final CronScheduleClient cronScheduleClient;
    /**
     * Supplies the instant from which validateCron asks for the next fire times.
     */
    private final Clock clock;
    /**
     * Used only by validateUrl to require a public host.
     */
    private final HostResolver hostResolver;

    public UpdateDynamicPropertyProviderConfigUseCase(
        DynamicPropertyProviderConfigRepository repository,
        CredentialEncryptor credentialEncryptor,
        DynamicPropertyScheduleCoordinator scheduleCoordinator,
        CronScheduleClient cronScheduleClient,
        Clock clock,
        HostResolver hostResolver
    ) {
        this.repository = repository;
        this.credentialEncryptor = credentialEncryptor;
        this.scheduleCoordinator = scheduleCoordinator;
        this.cronScheduleClient = cronScheduleClient;
        this.clock = clock;
        this.hostResolver = hostResolver;
    }

    public Output execute(Input input) {
        var command = input.command();
        // Read once and shared by every secret merge and the polling-state fields; when nothing is
        // stored, nothing is kept.
        var existing = repository.findByApiId(input.apiId());

        final List<DynamicPropertyProviderConfig.Header> headers;
        final ProxyOptions proxy;
        final SslOptions ssl;
        // When disabled, url, method and cron are still written exactly as given, even null, while
        // the command's headers, proxy and SSL items are ignored.
        if (command.enabled()) {
            // URL, method, cron and header names are all checked before any encryption starts, so
            // a bad command fails without calling the encryptor.
            validateUrl(command.url());
            validateMethod(command.method());
            validateCron(command.cronSchedule());
            validateHeaderNames(command.headers());
            // This runs after validateHeaderNames, which guarantees non-blank, case-insensitively
            // unique names, so encryptHeaders can lowercase each name without hitting null.
            headers = encryptHeaders(command.headers(), existing);
            proxy = buildProxy(command.proxy(), existing);
            ssl = buildSsl(command.ssl(), existing);
        } else {
            headers = existing.map(DynamicPropertyProviderConfig::headers).orElse(List.of());
            proxy = existing.map(DynamicPropertyProviderConfig::proxy).orElse(ProxyOptions.disabled());
            ssl = existing.map(DynamicPropertyProviderConfig::ssl).orElse(SslOptions.defaults());
        }

        // A null httpClientOptions falls back to defaults, while body and joltSpecification pass
        // through as given, even null.
        final var config = new DynamicPropertyProviderConfig(
            command.enabled(),
            command.url(),
            command.method(),
            headers,
            command.body(),
            command.cronSchedule(),
            command.joltSpecification(),
            command.httpClientOptions() == null ? HttpClientOptions.defaults() : command.httpClientOptions(),
            proxy,
            ssl,
            // Polling state is preserved across edits
            existing.map(DynamicPropertyProviderConfig::lastRunAt).orElse(null),
            existing.map(DynamicPropertyProviderConfig::lastStatus).orElse(null),
            existing.map(DynamicPropertyProviderConfig::lastError).orElse(null)
        );

        // The schedule is driven by the saved config rather than the one built here, so whatever
        // the repository returns is what gets scheduled.
        final var saved = repository.save(input.apiId(), config);

        if (saved.enabled()) {
            scheduleCoordinator.reschedule(input.apiId(), saved);
        } else {
            scheduleCoordinator.cancel(input.apiId());
        }

        return new Output(saved);
    }

    /**
     * Parsing and the public-host check come from DynamicPropertyPollDomainService; its
     * DynamicPropertyPollException is rethrown as a config error with the same message.
     */
    private void validateUrl(String url) {
        try {
            URI uri = DynamicPropertyPollDomainService.parseUri(url);
            DynamicPropertyPollDomainService.validatePublicHost(uri, hostResolver);
        } catch (DynamicPropertyPollException e) {
            throw new InvalidDynamicPropertyProviderConfigException(e.getMessage());
        }
    }

    private static void validateMethod(DynamicPropertyProviderConfig.HttpMethod method) {
        if (method == null) {
            throw new InvalidDynamicPropertyProviderConfigException("An HTTP method is required when enabled");
        }
    }

    private static void validateHeaderNames(List<UpdateDynamicPropertyProviderConfigCommand.HeaderItem> headers) {
        // Header names are compared case-insensitively
        var seenNames = new HashSet<String>();
        for (var header : headers) {
            if (header.name() == null || header.name().isBlank()) {
                throw new InvalidDynamicPropertyProviderConfigException("A header name is required");
            }
            // Lowercasing with Locale.ROOT makes "X-Key" and "x-key" collide whatever the default
            // locale is; the first repeat throws, naming the later spelling.
            if (!seenNames.add(header.name().toLowerCase(Locale.ROOT))) {
                throw new InvalidDynamicPropertyProviderConfigException("Duplicate header name: " + header.name());
            }
        }
    }

    /**
     * Measures the gap between the next two fire times after now. Fire times of 12:00:00 and
     * 12:00:30 give 30 seconds, which is below MIN_INTERVAL_SECONDS and is rejected; 12:00 and
     * 12:01 give exactly 60 and pass.
     */
    private void validateCron(String cronSchedule) {
        if (cronSchedule == null || cronSchedule.isBlank()) {
            throw new InvalidDynamicPropertyProviderConfigException("A cron schedule is required when enabled");
        }

        final List<Instant> nextTwo;
        try {
            nextTwo = cronScheduleClient.nextFireTimes(cronSchedule, clock.instant(), 2);
        } catch (IllegalArgumentException e) {
            throw new InvalidDynamicPropertyProviderConfigException("Invalid cron expression: " + e.getMessage());
        }

        // With fewer than two fire times the interval check is skipped. getSeconds truncates, so a
        // gap of 59.9 seconds counts as 59 and is rejected.
        if (nextTwo.size() == 2 && Duration.between(nextTwo.get(0), nextTwo.get(1)).getSeconds() < MIN_INTERVAL_SECONDS) {
            throw new InvalidDynamicPropertyProviderConfigException(
                "Cron schedule must not fire more often than every " + MIN_INTERVAL_SECONDS + " seconds"
            );
        }
    }

    private List<DynamicPropertyProviderConfig.Header> encryptHeaders(
        List<UpdateDynamicPropertyProviderConfigCommand.HeaderItem> headers,
        Optional<DynamicPropertyProviderConfig> existing
    ) {
        // Stored headers are indexed by lowercased name to match the case-insensitive rule; if two
        // stored names differ only in case, the later one wins.
        final Map<String, DynamicPropertyProviderConfig.Header> existingByName = new HashMap<>();
        existing.ifPresent(config ->
            config
                .headers()
                .forEach(h -> existingByName.put(h.name().toLowerCase(Locale.ROOT), h))
        );

        return headers
            .stream()
            .map(item -> {
                // A non-blank value is always freshly encrypted and replaces the stored
                // ciphertext.
                if (item.value() != null && !item.value().isBlank()) {
                    return new DynamicPropertyProviderConfig.Header(item.name(), credentialEncryptor.encrypt(item.value()));
                }
                // A blank value keeps the stored header of the same name
                final var kept = existingByName.get(item.name().toLowerCase(Locale.ROOT));
                // The stored record is returned whole, so its stored name spelling survives:
                // sending "x-key" blank over a stored "X-Key" keeps "X-Key".
                if (kept != null) {
                    return kept;
                }
                // A header with no new value and nothing stored under that name has no value to
                // use, so it is refused.
                throw new InvalidDynamicPropertyProviderConfigException("Header '" + item.name() + "' requires a value");
            })
            .toList();
    }

    private ProxyOptions buildProxy(
        UpdateDynamicPropertyProviderConfigCommand.@Nullable ProxyOptionsItem item,
        Optional<DynamicPropertyProviderConfig> existing
    ) {
        // A null or disabled item gives a disabled proxy with no host, port 0, type HTTP and no
        // credentials. Only the system-proxy flag carries over, and the stored password is
        // dropped.
        if (item == null || !item.enabled()) {
            return new ProxyOptions(false, item != null && item.useSystemProxy(), null, 0, ProxyOptions.ProxyType.HTTP, null, null);
        }
        // Host and port are only required when the system proxy is not used
        if (!item.useSystemProxy() && (item.host() == null || item.host().isBlank())) {
            throw new InvalidDynamicPropertyProviderConfigException("A proxy host is required when the proxy is enabled");
        }
        // The 1..65535 port range is checked only when the system proxy is not used; otherwise
        // host and port pass through as they are.
        if (!item.useSystemProxy() && (item.port() < 1 || item.port() > 65535)) {
            throw new InvalidDynamicPropertyProviderConfigException("Proxy port must be between 1 and 65535");
        }
        // A blank password keeps the stored proxy ciphertext even if the host or username changed;
        // the username is stored as given, unencrypted.
        final var existingPassword = existing.map(DynamicPropertyProviderConfig::proxy).map(ProxyOptions::password).orElse(null);
        return new ProxyOptions(
            true,
            item.useSystemProxy(),
            item.host(),
            item.port(),
            item.type() == null ? ProxyOptions.ProxyType.HTTP : item.type(),
            item.username(),
            keepOrEncrypt(item.password(), existingPassword)
        );
    }

    private SslOptions buildSsl(
        UpdateDynamicPropertyProviderConfigCommand.@Nullable SslOptionsItem item,
        Optional<DynamicPropertyProviderConfig> existing
    ) {
        // A null SSL item resets to defaults, discarding any stored trust or key store together
        // with its secrets.
        if (item == null) {
            return SslOptions.defaults();
        }
        final var existingSsl = existing.map(DynamicPropertyProviderConfig::ssl);
        final var trustStore = buildTrustStore(item.trustStore(), existingSsl.map(SslOptions::trustStore));
        final var keyStore = buildKeyStore(item.keyStore(), existingSsl.map(SslOptions::keyStore));
        return new SslOptions(item.trustAll(), item.verifyHostname(), trustStore, keyStore);
    }

    private TrustStore buildTrustStore(
        UpdateDynamicPropertyProviderConfigCommand.@Nullable TrustStoreItem item,
        Optional<TrustStore> existing
    ) {
        if (item == null || item.type() == null || item.type() == TrustStore.TrustStoreType.NONE) {
            return TrustStore.none();
        }
        // Only non-PEM trust stores need a password and exactly one of path or content
        final boolean passwordBased = item.type() != TrustStore.TrustStoreType.PEM;
        // Password-based stores need exactly one of path or content, while PEM accepts either or
        // both as long as one is non-blank.
        if (passwordBased) {
            validatePathOrContent(item.path(), item.content(), "Trust store");
        } else if ((item.path() == null || item.path().isBlank()) && (item.content() == null || item.content().isBlank())) {
            throw new InvalidDynamicPropertyProviderConfigException("A trust store path or content is required");
        }
        final var existingPassword = existing.map(TrustStore::password).orElse(null);
        // A PEM store never has a password. For other types a blank password falls back to the
        // stored one, and the check below fails only when neither exists.
        final String password = passwordBased ? keepOrEncrypt(item.password(), existingPassword) : null;
        if (passwordBased && (password == null || password.isBlank())) {
            throw new InvalidDynamicPropertyProviderConfigException("A trust store password is required for " + item.type());
        }
        return new TrustStore(item.type(), item.path(), item.content(), password);
    }

    private KeyStore buildKeyStore(
        UpdateDynamicPropertyProviderConfigCommand.@Nullable KeyStoreItem item,
        Optional<KeyStore> existing
    ) {
        if (item == null || item.type() == null || item.type() == KeyStore.KeyStoreType.NONE) {
            return KeyStore.none();
        }
        final var existingPassword = existing.map(KeyStore::password).orElse(null);
        final var existingKeyPassword = existing.map(KeyStore::keyPassword).orElse(null);
        final var existingContent = existing.map(KeyStore::content).orElse(null);
        final var existingKeyContent = existing.map(KeyStore::keyContent).orElse(null);
        if (item.type() == KeyStore.KeyStoreType.PEM) {
            // A PEM key store needs a certificate and a private key, each as path or content;
            // unlike validatePathOrContent, giving both is allowed.
            if ((item.certPath() == null || item.certPath().isBlank()) && (item.certContent() == null || item.certContent().isBlank())) {
                throw new InvalidDynamicPropertyProviderConfigException("A key store certificate path or content is required");
            }
            if ((item.keyPath() == null || item.keyPath().isBlank()) && (item.keyContent() == null || item.keyContent().isBlank())) {
                throw new InvalidDynamicPropertyProviderConfigException("A key store private key path or content is required");
            }
            // The password, path and content fields are null for PEM, so switching from a
            // password-based store drops those stored secrets; certificate path and content are
            // stored unencrypted.
            return new KeyStore(
                item.type(),
                null,
                null,
                null,
                null,
                item.certPath(),
                item.certContent(),
                item.keyPath(),
                // A key path drops any key content; otherwise a blank key content keeps the stored one
                item.keyPath() != null && !item.keyPath().isBlank()
                    ? null
                    : keepOrEncrypt(item.keyContent(), existingKeyContent)
            );
        }
        validatePathOrContent(item.path(), item.content(), "Key store");
        // A blank password keeps the stored one, and the store is refused only if neither exists.
        final var password = keepOrEncrypt(item.password(), existingPassword);
        if (password == null || password.isBlank()) {
            throw new InvalidDynamicPropertyProviderConfigException("A key store password is required for " + item.type());
        }
        // With a path, content is null; otherwise the content, which validatePathOrContent
        // guarantees is non-blank, is encrypted. The key password is optional: if it is blank and
        // nothing is stored, it stays null.
        return new KeyStore(
            item.type(),
            item.path(),
            item.path() != null && !item.path().isBlank() ? null : keepOrEncrypt(item.content(), existingContent),
            password,
            keepOrEncrypt(item.keyPassword(), existingKeyPassword),
            null,
            null,
            null,
            null
        );
    }

    private static void validatePathOrContent(@Nullable String path, @Nullable String content, String storeLabel) {
        final boolean hasPath = path != null && !path.isBlank();
        final boolean hasContent = content != null && !content.isBlank();
        // One comparison catches both failures: both blank (false == false) and both set (true ==
        // true).
        if (hasPath == hasContent) {
            throw new InvalidDynamicPropertyProviderConfigException(storeLabel + " requires exactly one of path or content");
        }
    }

    /**
     * Resolves a secret: a freshly typed value is (re)encrypted, a blank one keeps the
     * stored ciphertext when there is one.
     */
    private String keepOrEncrypt(@Nullable String newPlaintext, @Nullable String existingCiphertext) {
        // A blank new value with no stored ciphertext returns null, so callers whose secret is
        // mandatory must check for null, as the store password checks do.
        if (newPlaintext == null || newPlaintext.isBlank()) {
            return existingCiphertext;
        }
        return credentialEncryptor.encrypt(newPlaintext);
    }

    public record Input(String apiId, UpdateDynamicPropertyProviderConfigCommand command) {}

    public record Output(DynamicPropertyProviderConfig config) {}
}
