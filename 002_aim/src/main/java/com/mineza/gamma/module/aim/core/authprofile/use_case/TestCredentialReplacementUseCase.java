package com.mineza.gamma.module.aim.core.authprofile.use_case;

import com.mineza.gamma.module.aim.core.authprofile.domain_service.AuthProfileLookupDomainService;
import com.mineza.gamma.module.aim.core.authprofile.exception.AuthProfileNotFoundException;
import com.mineza.gamma.module.aim.core.authprofile.exception.CredentialManagementNotAllowedException;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfile;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileCredentials;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileRef;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;
import com.mineza.gamma.module.aim.core.authprofile.model.CredentialActor;
import com.mineza.gamma.module.aim.core.authprofile.model.SecretMaterial;
import com.mineza.gamma.module.aim.core.authprofile.port.repository.AuthProfileRepository;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderCredentialPolicy;
import com.mineza.gamma.module.aim.core.provider.domain_service.ProviderModelResolution;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderCredentialExchangeUnsupportedException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderNotFoundException;
import com.mineza.gamma.module.aim.core.provider.model.AuditContext;
import com.mineza.gamma.module.aim.core.provider.model.DiscoveryResult;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ModelDiscoveryPort;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ProviderAuditPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.UUID;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Tests a candidate replacement credential against a provider that uses it, before
 * anything is saved. The caller must be allowed to manage the credential.
 *
 * <p>A credential that can't authenticate a call against the provider is answered
 * {@code tested:false} with a reason, without contacting the provider. Anything else
 * that fails for an unexpected reason is condensed to a generic message and never
 * echoed to the client.
 */
@UseCase
@RequiredArgsConstructor
public class TestCredentialReplacementUseCase {

    private static final Logger log = NodeLoggerFactory.getLogger(TestCredentialReplacementUseCase.class);

    /** Stable code for a failure that isn't a specific, already-actionable rejection. */
    static final String UNEXPECTED_FAILURE_CODE = "provider.test.failed";

    /** Message for a failure that isn't a specific, already-actionable rejection. */
    static final String UNEXPECTED_FAILURE_MESSAGE = "The connection test failed unexpectedly";

    static final String EXCHANGE_UNSUPPORTED_CODE = "provider.credential.exchange_unsupported";

    private final AuthProfileLookupDomainService authProfileLookup;
    private final ProviderRepository providerRepository;
    private final ModelDiscoveryPort modelDiscovery;
    private final ProviderAuditPort audit;
    private final AuthProfileRepository authProfiles;

    public record Input(
            String organizationId,
            String environmentId,
            CredentialActor actor,
            UUID authProfileId,
            UUID providerId,
            AuthProfileCredentials candidate
    ) {}

    /**
     * With {@link #tested} false, the credential couldn't be tested against the provider
     * and {@link #code}/{@link #message} say why. Otherwise {@link #passed} tells whether
     * the test succeeded, with {@link #code}/{@link #message} set on failure.
     */
    public record Output(
            UUID providerId,
            String providerName,
            boolean passed,
            @Nullable String code,
            @Nullable String message,
            long elapsedMillis,
            boolean tested
    ) {}

    public Output execute(Input input) {
        // The authorization gate: only a caller who may manage the credential may test it.
        var stored = authProfiles
            .findById(input.environmentId(), input.authProfileId())
            .orElseThrow(() -> new AuthProfileNotFoundException(input.authProfileId()));
        // The authorization gate runs before the provider lookup, so a caller who may not manage
        // the credential gets the management refusal, never a provider-not-found.
        if (!stored.isManageableBy(input.actor())) {
            throw new CredentialManagementNotAllowedException();
        }
        var credential = AuthProfileLookupDomainService.refOf(stored);
        // A provider that exists but uses another credential fails with the same not-found as a
        // missing one.
        var provider = findProviderUsingCredential(input);

        // A credential that can't authenticate a call against a provider can't test against
        // it either. Say so plainly rather than attempt the call.
        if (!ProviderCredentialPolicy.canAuthenticateACall(stored.strategy(), provider.connection())) {
            // Answered with tested=false, passed=false and elapsed 0, and nothing is audited.
            return untested(provider, stored.strategy());
        }

        // The candidate is read only after the policy check, so an untestable strategy never has
        // its candidate material resolved.
        SecretMaterial material = authProfileLookup.candidateMaterial(credential, input.candidate());
        AuditContext context = new AuditContext(
            input.organizationId(),
            input.environmentId(),
            input.actor().userId()
        );
        return test(provider, material, input.authProfileId(), context);
    }

    /**
     * The provider the candidate is tested against; it must use this credential.
     */
    private Provider findProviderUsingCredential(Input input) {
        // The provider is looked up only within the caller's environment, and its authProfileId
        // must equal the tested credential's id.
        return providerRepository
            .findById(input.environmentId(), input.providerId())
            .filter(provider -> input.authProfileId().equals(provider.authProfileId()))
            .orElseThrow(() -> new ProviderNotFoundException(input.providerId()));
    }

    /**
     * Only the failure's type goes to the log, never its message.
     */
    static String loggableCause(RuntimeException failure) {
        // The simple class name, such as IllegalStateException, carries no text from the failure
        // itself.
        return failure.getClass().getSimpleName();
    }

    /**
     * A credential that can't authenticate a provider call can't be tested against one
     * either — answered without contacting the provider, so the admin learns why the
     * check didn't run.
     */
    private static Output untested(Provider provider, AuthProfileStrategy strategy) {
        return new Output(
            provider.id(),
            provider.name(),
            false,
            EXCHANGE_UNSUPPORTED_CODE,
            ProviderCredentialExchangeUnsupportedException.labelOf(strategy) +
            " can't be tested against a provider yet.",
            0,
            false
        );
    }

    private Output test(
            Provider provider,
            SecretMaterial material,
            UUID authProfileId,
            AuditContext context
    ) {
        // nanoTime is used for the elapsed time rather than wall-clock time, so clock adjustments
        // during the call can't distort it.
        var startedAt = System.nanoTime();
        boolean passed = false;
        String code = null;
        String message = null;
        try {
            var call = ProviderModelResolution.testing(provider.connection(), material, modelDiscovery);
            ProviderModelResolution.tested(call, reached ->
                    audit.connectionTested(context, provider.connection(), authProfileId, provider.id(), reached)
            );
            // Reached only when both the test call and its audit callback return without throwing.
            passed = true;
        } catch (ValidationDomainException rejection) {
            // A rejection without a technical code still gets a non-null code, "validation".
            code = rejection.getTechnicalCode() == null ? "validation" : rejection.getTechnicalCode();
            message = rejection.getMessage();
        } catch (RuntimeException unexpected) {
            // Expected configuration rejections return their real code above. Other faults
            // reach the client only as a generic body.
            log.warn(
                "Unexpected {} testing a replacement credential against provider={}",
                loggableCause(unexpected),
                provider.id()
            );
            code = UNEXPECTED_FAILURE_CODE;
            message = UNEXPECTED_FAILURE_MESSAGE;
        }
        // Integer division truncates, so 1_999_999 ns reports 1 ms and a sub-millisecond test
        // reports 0. Failed tests are timed too.
        long elapsed = (System.nanoTime() - startedAt) / 1_000_000;

        // Every path through here reports tested=true, including failures; only the untested
        // answer sets it false.
        return new Output(provider.id(), provider.name(), passed, code, message, elapsed, true);
    }
}
