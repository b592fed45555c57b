package com.mineza.gamma.module.aim.core.subscription.use_case;

import com.mineza.gamma.module.aim.core.subscription.model.AcceptSubscriptionCommand;
import com.mineza.gamma.module.aim.core.subscription.model.CreateSubscriptionCommand;
import com.mineza.gamma.module.aim.core.subscription.model.Subscription;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionStatus;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ProxyLookupPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Creates a subscription on a proxy. If the created subscription is not
 * {@link SubscriptionStatus#PENDING}, the create is the whole job; if it is PENDING, this use case
 * runs the accept step itself by delegating to {@link SubscriptionApimPort#accept}.
 */
@UseCase
@RequiredArgsConstructor
public class CreateSubscriptionUseCase {

    private final ProxyLookupPort lookup;
    private final SubscriptionApimPort subscriptions;

    public Output execute(Input input) {
        // Only proxy access is checked here, because there is no subscription id yet to match
        // against the proxy.
        SubscriptionAccessGuards.ensureAccessible(lookup, input.executionContext(), input.userId(), input.isAdmin(), input.proxyId());

        var created = subscriptions.create(input.executionContext(), input.proxyId(), input.command(), input.userId());
        // Any status other than PENDING is returned exactly as create gave it.
        if (created.status() != SubscriptionStatus.PENDING) {
            return new Output(created);
        }

        // Create and accept are two separate port calls; if accept throws, the exception
        // propagates and the created subscription is not returned.
        var accepted = subscriptions.accept(
            input.executionContext(),
            input.proxyId(),
            created.id(),
            AcceptedOnCreation.INSTANCE,
            input.userId()
        );
        return new Output(accepted);
    }

    public record Input(ExecutionContext executionContext, String userId, boolean isAdmin, String proxyId, CreateSubscriptionCommand command) {}

    public record Output(Subscription subscription) {}

    /**
     * The accept run right after create: no reason, no custom api key, no start or end date.
     */
    private enum AcceptedOnCreation implements AcceptSubscriptionCommand {
        /**
         * Holds no state, so this one constant serves every call.
         */
        INSTANCE;

        @Override
        public @Nullable String reason() {
            return null;
        }

        @Override
        public @Nullable String customApiKey() {
            return null;
        }

        @Override
        public @Nullable Instant startingAt() {
            return null;
        }

        @Override
        public @Nullable Instant endingAt() {
            return null;
        }
    }
}
