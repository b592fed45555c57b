/*
 * Runs one poll of an api's dynamic property provider. It loads the stored config and, if the
 * provider is enabled, decrypts the stored secrets into a poll request, fetches the remote
 * properties and merges them into the api's current properties. When the merged set differs from
 * the current one, the properties are written back, and the api is redeployed if it was deployed
 * before that write. A successful poll, or one failing with DynamicPropertyPollException, ends by
 * saving the status, error and current instant onto the stored config.
 */
package com.mineza.gamma.module.aim.core.deployable.use_case;

import com.mineza.gamma.module.aim.core.deployable.domain_service.DynamicPropertyMergeDomainService;
import com.mineza.gamma.module.aim.core.deployable.domain_service.DynamicPropertyPollDomainService;
import com.mineza.gamma.module.aim.core.deployable.exception.DynamicPropertyPollException;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableGeneral;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableProperty;
import com.mineza.gamma.module.aim.core.deployable.model.DynamicPropertyProviderConfig;
import com.mineza.gamma.module.aim.core.deployable.model.KeyStore;
import com.mineza.gamma.module.aim.core.deployable.model.ProxyOptions;
import com.mineza.gamma.module.aim.core.deployable.model.SslOptions;
import com.mineza.gamma.module.aim.core.deployable.model.TrustStore;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployablePropertiesCommand;
import com.mineza.gamma.module.aim.core.deployable.port.repository.DynamicPropertyProviderConfigRepository;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;
import com.mineza.gamma.module.aim.core.shared.port.CredentialEncryptor;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Clock;
import java.util.HashSet;
import java.util.List;

/** Runs one poll cycle of the dynamic property provider of an api and records its outcome. */
@UseCase
public class PollDynamicPropertyProviderUseCase {

    /**
     * Read twice: once at the start for the config to poll with, and again in saveOutcome to
     * rewrite that config with the outcome.
     */
    private final DynamicPropertyProviderConfigRepository configRepository;

    /**
     * Decrypts header values, proxy and store passwords, and key material just before the request
     * is built, so only the poll request holds plain values.
     */
    private final CredentialEncryptor credentialEncryptor;

    private final DynamicPropertyPollDomainService pollDomainService;

    private final DynamicPropertyMergeDomainService mergeDomainService;

    private final ApimDeployablePort apimDeployablePort;

    /**
     * Supplies the last-poll instant written by saveOutcome, so the recorded time follows whatever
     * clock is injected.
     */
    private final Clock clock;

    public PollDynamicPropertyProviderUseCase(
        DynamicPropertyProviderConfigRepository configRepository,
        CredentialEncryptor credentialEncryptor,
        DynamicPropertyPollDomainService pollDomainService,
        DynamicPropertyMergeDomainService mergeDomainService,
        ApimDeployablePort apimDeployablePort,
        Clock clock
    ) {
        this.configRepository = configRepository;
        this.credentialEncryptor = credentialEncryptor;
        this.pollDomainService = pollDomainService;
        this.mergeDomainService = mergeDomainService;
        this.apimDeployablePort = apimDeployablePort;
        this.clock = clock;
    }

    public record Input(String apiId, ExecutionContext executionContext, String userId) {}

    /**
     * polled is false only when no enabled config exists, and status is then null;
     * skippedConflicts is empty in that case and on failure.
     */
    public record Output(
        boolean polled,
        DynamicPropertyProviderConfig.PollStatus status,
        List<String> skippedConflicts
    ) {}

    public Output execute(Input input) {
        // orElse(null) sends a missing config down the same skip path as a config with enabled
        // false.
        DynamicPropertyProviderConfig config = configRepository.findByApiId(input.apiId()).orElse(null);
        if (config == null || !config.enabled()) {
            // Nothing is saved when skipping, so the stored status and last poll time keep their
            // previous values.
            return new Output(false, null, List.of());
        }

        // Only DynamicPropertyPollException is caught; any other exception from decryption, the
        // ports or the merge propagates, and no outcome is saved.
        try {
            // Decryption happens inside toPollRequest, before the remote call and before any
            // existing property is read.
            List<DynamicPropertyMergeDomainService.FetchedProperty> fetched = pollDomainService.poll(toPollRequest(config));

            List<DeployableProperty> existingProperties = apimDeployablePort.getProperties(
                input.apiId(),
                input.executionContext(),
                input.userId()
            );
            // The merge result carries the full new property list along with the conflicts the
            // merge skipped, which are reported in the output.
            DynamicPropertyMergeDomainService.Result mergeResult = mergeDomainService.merge(existingProperties, fetched);

            // only act when the merge really changed sth, avoids needless writes/re-syncs
            if (!sameProperties(existingProperties, mergeResult.properties())) {
                // The deployment state is read before updateProperties, so the redeploy decision
                // reflects the api's state before this write.
                boolean wasSynchronized = apimDeployablePort
                    .getGeneral(input.apiId(), input.executionContext(), input.userId())
                    .deploymentState() ==
                DeployableGeneral.DeploymentState.DEPLOYED;

                apimDeployablePort.updateProperties(
                    input.apiId(),
                    toUpdateCommand(mergeResult.properties()),
                    input.executionContext(),
                    input.userId()
                );
                // Only an api that was deployed is redeployed with the new properties; an
                // undeployed api just has its stored properties changed.
                if (wasSynchronized) {
                    apimDeployablePort.deploy(input.apiId(), "dynamic-properties sync", input.executionContext(), input.userId());
                }
            }

            // SUCCESS is recorded even when the merge changed nothing, so the last poll time
            // advances on every successful poll.
            saveOutcome(input.apiId(), DynamicPropertyProviderConfig.PollStatus.SUCCESS, null);
            return new Output(true, DynamicPropertyProviderConfig.PollStatus.SUCCESS, mergeResult.skippedConflicts());
        } catch (DynamicPropertyPollException e) {
            // a failed poll is recorded on the config instead of being propagated
            saveOutcome(input.apiId(), DynamicPropertyProviderConfig.PollStatus.FAILURE, e.getMessage());
            // polled is true because a poll was attempted; no conflicts are reported for a failed
            // poll.
            return new Output(true, DynamicPropertyProviderConfig.PollStatus.FAILURE, List.of());
        }
    }

    /**
     * Every header value goes through decrypt with no null guard, while the body, jolt
     * specification and client options are passed as stored.
     */
    private DynamicPropertyPollDomainService.PollRequest toPollRequest(DynamicPropertyProviderConfig config) {
        List<DynamicPropertyPollDomainService.PollRequest.Header> headers = config
            .headers()
            .stream()
            .map(h -> new DynamicPropertyPollDomainService.PollRequest.Header(h.name(), credentialEncryptor.decrypt(h.value())))
            .toList();
        return new DynamicPropertyPollDomainService.PollRequest(
            config.url(),
            config.method(),
            headers,
            config.body(),
            config.joltSpecification(),
            config.httpClientOptions(),
            toPollProxy(config.proxy()),
            toPollSsl(config.ssl())
        );
    }

    /**
     * Only the password is decrypted, and a null password stays null instead of reaching decrypt;
     * host, port, type and username pass through unchanged.
     */
    private DynamicPropertyPollDomainService.PollRequest.Proxy toPollProxy(ProxyOptions proxy) {
        return new DynamicPropertyPollDomainService.PollRequest.Proxy(
            proxy.enabled(),
            proxy.useSystemProxy(),
            proxy.host(),
            proxy.port(),
            proxy.type(),
            proxy.username(),
            proxy.password() == null ? null : credentialEncryptor.decrypt(proxy.password())
        );
    }

    /**
     * Both helpers dereference their argument, so the SSL options must carry a non-null trust
     * store and a non-null key store.
     */
    private DynamicPropertyPollDomainService.PollRequest.Ssl toPollSsl(SslOptions ssl) {
        return new DynamicPropertyPollDomainService.PollRequest.Ssl(
            ssl.trustAll(),
            ssl.verifyHostname(),
            toPollTrustStore(ssl.trustStore()),
            toPollKeyStore(ssl.keyStore())
        );
    }

    /**
     * Only the trust store password is decrypted; its content is passed as stored, unlike the key
     * store content.
     */
    private DynamicPropertyPollDomainService.PollRequest.TrustStore toPollTrustStore(TrustStore trustStore) {
        return new DynamicPropertyPollDomainService.PollRequest.TrustStore(
            trustStore.type(),
            trustStore.path(),
            trustStore.content(),
            trustStore.password() == null ? null : credentialEncryptor.decrypt(trustStore.password())
        );
    }

    /**
     * The key store content, both passwords and the key content are decrypted when non-null; the
     * paths and certificate content pass through as stored.
     */
    private DynamicPropertyPollDomainService.PollRequest.KeyStore toPollKeyStore(KeyStore keyStore) {
        return new DynamicPropertyPollDomainService.PollRequest.KeyStore(
            keyStore.type(),
            keyStore.path(),
            keyStore.content() == null ? null : credentialEncryptor.decrypt(keyStore.content()),
            keyStore.password() == null ? null : credentialEncryptor.decrypt(keyStore.password()),
            keyStore.keyPassword() == null ? null : credentialEncryptor.decrypt(keyStore.keyPassword()),
            keyStore.certPath(),
            keyStore.certContent(),
            keyStore.keyPath(),
            keyStore.keyContent() == null ? null : credentialEncryptor.decrypt(keyStore.keyContent())
        );
    }

    /**
     * Re-reads the stored config instead of reusing the one that was polled, so the current stored
     * fields are kept. It copies every field except the last three, which become clock.instant(),
     * the status and the error. If the config no longer exists, ifPresent makes this call a no-op.
     */
    private void saveOutcome(String apiId, DynamicPropertyProviderConfig.PollStatus status, String error) {
        configRepository
            .findByApiId(apiId)
            .ifPresent(current ->
                configRepository.save(
                    apiId,
                    new DynamicPropertyProviderConfig(
                        current.enabled(),
                        current.url(),
                        current.method(),
                        current.headers(),
                        current.body(),
                        current.cronSchedule(),
                        current.joltSpecification(),
                        current.httpClientOptions(),
                        current.proxy(),
                        current.ssl(),
                        clock.instant(),
                        status,
                        error
                    )
                )
            );
    }

    // order-insensitive comparison of the two property lists
    private static boolean sameProperties(List<DeployableProperty> existing, List<DeployableProperty> merged) {
        // Set equality relies on DeployableProperty's equals and hashCode and ignores duplicates
        // as well as order, so [a, a, b] and [b, a] compare equal.
        return new HashSet<>(existing).equals(new HashSet<>(merged));
    }

    /**
     * The cast widens each record to the interface type so toList yields the interface's list
     * type. Returning a lambda requires UpdateDeployablePropertiesCommand to have a single
     * abstract method, here answered with the items.
     */
    private static UpdateDeployablePropertiesCommand toUpdateCommand(List<DeployableProperty> properties) {
        List<UpdateDeployablePropertiesCommand.PropertyItem> items = properties
            .stream()
            .map(p -> (UpdateDeployablePropertiesCommand.PropertyItem) new PropertyItem(
                    p.key(),
                    p.value(),
                    p.encrypted(),
                    p.encryptable(),
                    p.dynamic()
                )
            )
            .toList();
        return () -> items;
    }

    /**
     * Private carrier whose record accessors implement the command's PropertyItem interface; each
     * instance copies one DeployableProperty field for field.
     */
    private record PropertyItem(String key, String value, boolean encrypted, boolean encryptable, boolean dynamic)
        implements UpdateDeployablePropertiesCommand.PropertyItem {}
}
