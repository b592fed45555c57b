/*
 * Declares the APIM subscription reads and writes that the use cases delegate to once their guards
 * pass. Each method takes the ExecutionContext and an apiId, and the use cases pass their proxyId
 * as that apiId. The methods that change state also take an actorUserId, which the use cases fill
 * with the caller's userId.
 */
package com.mineza.gamma.module.aim.core.subscription.port.service_provider;

import com.mineza.gamma.module.aim.core.subscription.model.AcceptSubscriptionCommand;
import com.mineza.gamma.module.aim.core.subscription.model.ApiKey;
import com.mineza.gamma.module.aim.core.subscription.model.ChangeSubscriptionEndDateCommand;
import com.mineza.gamma.module.aim.core.subscription.model.CreateSubscriptionCommand;
import com.mineza.gamma.module.aim.core.subscription.model.RejectSubscriptionCommand;
import com.mineza.gamma.module.aim.core.subscription.model.RenewApiKeyCommand;
import com.mineza.gamma.module.aim.core.subscription.model.Subscription;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionFilters;
import com.mineza.gamma.module.aim.core.subscription.model.TransferSubscriptionCommand;

import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Instant;
import java.util.Optional;

/**
 * Out-port for APIM subscription state. Methods take and return domain records.
 */
public interface SubscriptionApimPort {
    Page<Subscription> list(ExecutionContext executionContext, String apiId, int page, int pageSize, SubscriptionFilters filters);

    /**
     * Takes the same paging and filters as list. ExportSubscriptionsUseCase passes its page and
     * perPage here, so the CSV covers one page only.
     */
    String exportAsCsv(ExecutionContext executionContext, String apiId, int page, int pageSize, SubscriptionFilters filters);

    /**
     * GetSubscriptionUseCase turns an empty result into SubscriptionNotFoundException.
     */
    Optional<Subscription> get(ExecutionContext executionContext, String apiId, String subscriptionId);

    /**
     * When the returned status is PENDING, CreateSubscriptionUseCase immediately calls accept on
     * the new id.
     */
    Subscription create(ExecutionContext executionContext, String apiId, CreateSubscriptionCommand command, String actorUserId);

    /**
     * AcceptSubscriptionUseCase calls this with the caller's command. CreateSubscriptionUseCase
     * calls it with a command whose reason, custom key, start and end are all null.
     */
    Subscription accept(
        ExecutionContext executionContext,
        String apiId,
        String subscriptionId,
        AcceptSubscriptionCommand command,
        String actorUserId
    );

    Subscription reject(
        ExecutionContext executionContext,
        String apiId,
        String subscriptionId,
        RejectSubscriptionCommand command,
        String actorUserId
    );

    Subscription close(ExecutionContext executionContext, String apiId, String subscriptionId, String actorUserId);

    ApiKey renewApiKey(
        ExecutionContext executionContext,
        String apiId,
        String subscriptionId,
        RenewApiKeyCommand command,
        String actorUserId
    );

    /**
     * Neither revokeApiKey nor expireApiKey returns a value, so a caller learns of failure only
     * through an exception.
     */
    void revokeApiKey(ExecutionContext executionContext, String apiId, String subscriptionId, String apiKeyId, String actorUserId);

    void expireApiKey(
        ExecutionContext executionContext,
        String apiId,
        String subscriptionId,
        String apiKeyId,
        Instant expireAt,
        String actorUserId
    );

    Subscription transfer(
        ExecutionContext executionContext,
        String apiId,
        String subscriptionId,
        TransferSubscriptionCommand command,
        String actorUserId
    );

    Subscription pause(ExecutionContext executionContext, String apiId, String subscriptionId, String actorUserId);

    Subscription resume(ExecutionContext executionContext, String apiId, String subscriptionId, String actorUserId);

    /**
     * ChangeSubscriptionEndDateUseCase returns this result directly and reads no API keys.
     */
    Subscription changeEndDate(
        ExecutionContext executionContext,
        String apiId,
        String subscriptionId,
        ChangeSubscriptionEndDateCommand command,
        String actorUserId
    );
}
