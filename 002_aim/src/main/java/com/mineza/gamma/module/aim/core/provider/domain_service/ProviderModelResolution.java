package com.mineza.gamma.module.aim.core.provider.domain_service;

import com.mineza.gamma.module.aim.core.authprofile.model.SecretMaterial;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderCredentialHeaderMismatchException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderCredentialMissingException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderModelUnavailableException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderModelsNotListedException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderPreEgressRefusal;
import com.mineza.gamma.module.aim.core.provider.model.DiscoveryResult;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModel;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ModelDiscoveryPort;

import io.gravitee.apim.core.exception.ValidationDomainException;

import java.util.List;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Resolves a provider's models: a declared list is validated and kept when
 * present; the upstream service is called either way, to verify the models
 * when the connection is validated on save and a credential is given, or
 * otherwise to list the models it offers.
 */
public final class ProviderModelResolution {

    private ProviderModelResolution() {}

    /**
     * A provider validated against a live service without models of its own
     * is validated against nothing at all, so they are mandatory.
     */
    public static void requireDeclaredWhenValidatedOnSave(ProviderConnection connection, @Nullable List<ProviderModel> declared) {
        if (connection.validatedOnSave() && (declared == null || declared.isEmpty())) {
            throw new ValidationDomainException(
                    "Add at least one model: the provider is tested against the models it is given.",
                    "provider.models.empty");
        }
    }

    public static List<ProviderModel> resolve(
            ProviderConnection connection,
            @Nullable Supplier<SecretMaterial> material,
            @Nullable List<ProviderModel> declared,
            List<ProviderModel> held,
            ModelDiscoveryPort discovery,
            EgressObserver onEgress) {
        // A null declared list means none was given. An empty list fails in requireValid rather
        // than falling back to held.
        List<ProviderModel> valid = declared == null ? null : ProviderModels.requireValid(declared);
        // The credential supplier is called at most once, before any upstream call is built. A
        // null supplier means no credential.
        SecretMaterial secret = material == null ? null : material.get();
        // Without a declared list, the models already held are the ones verified.
        List<ProviderModel> owning = valid != null ? valid : held;
        // Every model the provider would own is verified together, so one
        // refused model refuses the save.
        Supplier<DiscoveryResult> call = secret == null || !connection.validatedOnSave()
                ? listing(connection, secret, discovery)
                : verifying(connection, secret, upstreamIdsOf(owning), discovery);
        // Tolerating an unlisted model is allowed only when a list was declared. An upstream that
        // cannot list models then still lets the declared models through.
        DiscoveryResult result = answered(call, onEgress, valid != null);
        return switch (result) {
            // A declared list takes precedence over the upstream listing. Without one, the listing
            // must not be empty.
            case DiscoveryResult.Listed listed -> valid != null ? valid : requireSome(listed.models());
            case DiscoveryResult.Verified ignored -> {
                if (valid != null) {
                    yield valid;
                }
                // With nothing declared, a verified connection keeps the held models. With neither
                // declared nor held models, there is nothing to return.
                if (!held.isEmpty()) {
                    yield held;
                }
                throw new ProviderModelsNotListedException(connection.serviceType());
            }
        };
    }

    /**
     * The upstream ids a save has to verify: those declared but not already
     * owned; none when the connection is not validated on save.
     */
    public static List<String> addedToVerify(ProviderConnection connection, List<ProviderModel> declared, List<ProviderModel> owned) {
        if (!connection.validatedOnSave()) {
            return List.of();
        }
        List<String> held = upstreamIdsOf(owned);
        // Ids already owned are not verified again: declared [a, b] with owned [a] gives [b]. Ids
        // are compared exactly, without case folding.
        return upstreamIdsOf(declared).stream().filter(id -> !held.contains(id)).toList();
    }

    /** Verifies the given upstream ids with the credential; fails when there is no credential. */
    public static void verify(
            ProviderConnection connection,
            @Nullable Supplier<SecretMaterial> material,
            List<String> upstreamIds,
            ModelDiscoveryPort discovery,
            EgressObserver onEgress) {
        if (material == null) {
            throw new ProviderCredentialMissingException();
        }
        // Passing false means a ProviderModelsNotListedException from the upstream fails the call.
        answered(verifying(connection, material.get(), upstreamIds, discovery), onEgress, false);
    }

    /** Tests the credential alone, without verifying any model. */
    public static Supplier<DiscoveryResult> testing(
            ProviderConnection connection, SecretMaterial material, ModelDiscoveryPort discovery) {
        // An empty id list makes the upstream check the credential only.
        return verifying(connection, material, List.of(), discovery);
    }

    private static Supplier<DiscoveryResult> verifying(
            ProviderConnection connection, SecretMaterial material, List<String> upstreamIds, ModelDiscoveryPort discovery) {
        // This check and the loop below run when the supplier is built, before it is called. A
        // mismatch or a shape fault therefore throws before anything is sent.
        requireReadable(connection, material);
        // Shape faults are decided before any upstream is asked about: a
        // model id that no upstream could own is a fault in what was sent.
        for (String id : upstreamIds) {
            switch (connection.modelIdFit(id)) {
                case MALFORMED -> throw ProviderModelUnavailableException.malformed(id);
                case OTHER_PUBLISHER -> throw ProviderModelUnavailableException.otherPublisher(
                        id, material instanceof SecretMaterial.ApiKey);
                default -> {}
            }
        }
        // The upstream call is deferred until answered or tested runs the supplier.
        return () -> discovery.testAndVerify(connection, material, upstreamIds);
    }

    private static List<String> upstreamIdsOf(List<ProviderModel> models) {
        // Models sharing an upstream name are verified once.
        return models.stream().map(ProviderModel::upstreamName).distinct().toList();
    }

    public static Supplier<DiscoveryResult> listing(
            ProviderConnection connection, @Nullable SecretMaterial material, ModelDiscoveryPort discovery) {
        if (material == null) {
            // No credential: list the models without one.
            return () -> discovery.discoverWithoutCredential(connection);
        }
        // The header check applies only when a credential is given. Listing without a credential
        // skips it.
        requireReadable(connection, material);
        return () -> discovery.testAndDiscover(connection, material);
    }

    /**
     * Runs a discovery call and reports whether it reached the upstream: a
     * result reports true; a failure other than a refusal raised before the
     * call went out reports false, and is rethrown.
     */
    public static DiscoveryResult tested(Supplier<DiscoveryResult> call, EgressObserver onEgress) {
        DiscoveryResult result;
        try {
            result = call.get();
        } catch (RuntimeException e) {
            // A pre-egress refusal means nothing went out, so no egress is recorded at all,
            // neither true nor false.
            if (!(e instanceof ProviderPreEgressRefusal)) {
                onEgress.reached(false);
            }
            throw e;
        }
        onEgress.reached(true);
        return result;
    }

    private static DiscoveryResult answered(Supplier<DiscoveryResult> call, EgressObserver onEgress, boolean tolerateUnlisted) {
        DiscoveryResult result;
        try {
            result = call.get();
        } catch (ProviderModelsNotListedException e) {
            // The upstream answered, so egress is recorded; an unlisted
            // model passes only when tolerated.
            onEgress.reached(true);
            if (!tolerateUnlisted) {
                throw e;
            }
            // Replaces the failure with an empty Verified result, which resolve then handles like
            // any verification.
            return new DiscoveryResult.Verified();
        } catch (RuntimeException e) {
            if (!(e instanceof ProviderPreEgressRefusal)) {
                onEgress.reached(false);
            }
            throw e;
        }
        onEgress.reached(true);
        return result;
    }

    private static void requireReadable(ProviderConnection connection, SecretMaterial material) {
        String expected = connection.requiredApiKeyHeader();
        // Only API-key credentials are checked, and only when the connection requires a header.
        // The header name is compared case-insensitively.
        if (expected != null
                && material instanceof SecretMaterial.ApiKey apiKey
                && !expected.equalsIgnoreCase(apiKey.headerName())) {
            throw new ProviderCredentialHeaderMismatchException(connection, apiKey.headerName());
        }
    }

    private static List<ProviderModel> requireSome(List<ProviderModel> discovered) {
        // An empty listing is refused, so a provider is never saved with no models from discovery.
        if (discovered.isEmpty()) {
            throw new ValidationDomainException(
                    "The service reported no models; check the target, or declare the models by hand",
                    "provider.models.empty");
        }
        return discovered;
    }

    /** Records whether a discovery round-trip reached the upstream service. */
    @FunctionalInterface
    public interface EgressObserver {
        void reached(boolean reached);
    }
}
