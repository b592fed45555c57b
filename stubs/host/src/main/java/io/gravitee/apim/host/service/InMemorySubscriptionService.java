// Stand-in for the host's subscription service: keeps the subscriptions in memory, validates plans, issues API keys on acceptance.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.api_key.model.ApiKeyEntity;
import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.rest.api.model.NewSubscriptionEntity;
import io.gravitee.rest.api.model.ProcessSubscriptionEntity;
import io.gravitee.rest.api.model.SubscriptionConsumerStatus;
import io.gravitee.rest.api.model.SubscriptionEntity;
import io.gravitee.rest.api.model.SubscriptionStatus;
import io.gravitee.rest.api.model.TransferSubscriptionEntity;
import io.gravitee.rest.api.model.UpdateSubscriptionEntity;
import io.gravitee.rest.api.model.subscription.SubscriptionQuery;
import io.gravitee.rest.api.service.SubscriptionService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.exceptions.InvalidDataException;
import io.gravitee.rest.api.service.exceptions.PlanAlreadySubscribedException;
import io.gravitee.rest.api.service.exceptions.SubscriptionNotFoundException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class InMemorySubscriptionService implements SubscriptionService {

    private final Map<String, SubscriptionEntity> subscriptions = new ConcurrentHashMap<>();
    private final PlanCrudService planCrudService;
    private final InMemoryApiKeyService apiKeys;
    private final InMemorySubscriptionCrudService subscriptionCrudService;

    public InMemorySubscriptionService(PlanCrudService planCrudService, InMemoryApiKeyService apiKeys, InMemorySubscriptionCrudService subscriptionCrudService) {
        this.planCrudService = planCrudService;
        this.apiKeys = apiKeys;
        this.subscriptionCrudService = subscriptionCrudService;
    }

    @Override
    public SubscriptionEntity findById(String subscriptionId) {
        SubscriptionEntity subscription = subscriptions.get(subscriptionId);
        if (subscription == null) {
            throw new SubscriptionNotFoundException("Subscription [" + subscriptionId + "] cannot be found.");
        }
        return subscription;
    }

    @Override
    public Collection<SubscriptionEntity> search(ExecutionContext executionContext, SubscriptionQuery query) {
        return subscriptions.values().stream()
            .filter(s -> Objects.equals(s.getEnvironmentId(), executionContext.getEnvironmentId()))
            .filter(s -> query.getApis() == null || query.getApis().contains(s.getApi()))
            .filter(s -> query.getPlans() == null || query.getPlans().contains(s.getPlan()))
            .filter(s -> query.getApplications() == null || query.getApplications().contains(s.getApplication()))
            .filter(s -> query.getStatuses() == null || query.getStatuses().contains(s.getStatus()))
            .filter(s -> query.getReferenceType() == null || query.getReferenceType().name().equals(s.getReferenceType()))
            .filter(s -> query.getApiKey() == null || apiKeys.findBySubscription(s.getId()).anyMatch(k -> query.getApiKey().equals(k.getKey())))
            .sorted(Comparator.comparing(SubscriptionEntity::getCreatedAt).reversed())
            .toList();
    }

    @Override
    public SubscriptionEntity create(ExecutionContext executionContext, NewSubscriptionEntity newSubscription, String userId) {
        // Any plan is taken as it is here, but the host's subscription service refuses a plan that
        // is still staging or already closed.
        Plan plan = planCrudService.getById(newSubscription.getPlan());
        boolean taken = subscriptions.values().stream().anyMatch(s ->
            s.getPlan().equals(plan.getId()) && s.getApplication().equals(newSubscription.getApplication()) && isLive(s.getStatus())
        );
        if (taken) {
            throw new PlanAlreadySubscribedException(plan.getId());
        }
        Date now = new Date();
        SubscriptionEntity subscription = new SubscriptionEntity();
        subscription.setId(UUID.randomUUID().toString());
        subscription.setEnvironmentId(executionContext.getEnvironmentId());
        subscription.setApi(plan.getApiId() != null ? plan.getApiId() : plan.getReferenceId());
        subscription.setReferenceId(plan.getReferenceId() != null ? plan.getReferenceId() : plan.getApiId());
        subscription.setReferenceType(plan.getReferenceType() != null ? plan.getReferenceType().name() : "API");
        subscription.setPlan(plan.getId());
        subscription.setApplication(newSubscription.getApplication());
        subscription.setSubscribedBy(userId);
        subscription.setCreatedAt(now);
        subscription.setUpdatedAt(now);
        subscription.setStatus(SubscriptionStatus.PENDING);
        subscriptions.put(subscription.getId(), subscription);
        mirror(subscription);
        if (plan.getValidation() != Plan.PlanValidationType.MANUAL) {
            ProcessSubscriptionEntity accept = new ProcessSubscriptionEntity();
            accept.setId(subscription.getId());
            accept.setAccepted(true);
            return process(executionContext, accept, userId);
        }
        return subscription;
    }

    @Override
    public SubscriptionEntity process(ExecutionContext executionContext, ProcessSubscriptionEntity process, String userId) {
        SubscriptionEntity subscription = findById(process.getId());
        if (subscription.getStatus() != SubscriptionStatus.PENDING) {
            throw new InvalidDataException("Subscription [" + subscription.getId() + "] is not pending");
        }
        Date now = new Date();
        subscription.setProcessedAt(now);
        subscription.setProcessedBy(userId);
        subscription.setReason(process.getReason());
        subscription.setUpdatedAt(now);
        if (process.isAccepted()) {
            subscription.setStatus(SubscriptionStatus.ACCEPTED);
            subscription.setConsumerStatus(SubscriptionConsumerStatus.STARTED);
            subscription.setStartingAt(process.getStartingAt() != null ? process.getStartingAt() : now);
            subscription.setEndingAt(process.getEndingAt());
            if (isApiKeyPlan(subscription.getPlan())) {
                apiKeys.issue(subscription.getId(), process.getCustomApiKey(), process.getEndingAt());
            }
        } else {
            subscription.setStatus(SubscriptionStatus.REJECTED);
            subscription.setClosedAt(now);
        }
        mirror(subscription);
        return subscription;
    }

    @Override
    public SubscriptionEntity close(ExecutionContext executionContext, String subscriptionId) {
        SubscriptionEntity subscription = findById(subscriptionId);
        if (subscription.getStatus() == SubscriptionStatus.CLOSED || subscription.getStatus() == SubscriptionStatus.REJECTED) {
            throw new InvalidDataException("Subscription [" + subscriptionId + "] is already " + subscription.getStatus());
        }
        if (subscription.getStatus() == SubscriptionStatus.PENDING) {
            subscription.setStatus(SubscriptionStatus.REJECTED);
        } else {
            subscription.setStatus(SubscriptionStatus.CLOSED);
        }
        subscription.setClosedAt(new Date());
        subscription.setUpdatedAt(subscription.getClosedAt());
        apiKeys.findBySubscription(subscriptionId).forEach(k -> k.setRevoked(true));
        mirror(subscription);
        return subscription;
    }

    @Override
    public SubscriptionEntity pause(ExecutionContext executionContext, String subscriptionId) {
        SubscriptionEntity subscription = findById(subscriptionId);
        if (subscription.getStatus() != SubscriptionStatus.ACCEPTED) {
            throw new InvalidDataException("Only an accepted subscription can be paused");
        }
        subscription.setStatus(SubscriptionStatus.PAUSED);
        subscription.setPausedAt(new Date());
        subscription.setUpdatedAt(subscription.getPausedAt());
        apiKeys.findBySubscription(subscriptionId).forEach(k -> k.setPaused(true));
        mirror(subscription);
        return subscription;
    }

    @Override
    public SubscriptionEntity resume(ExecutionContext executionContext, String subscriptionId) {
        SubscriptionEntity subscription = findById(subscriptionId);
        if (subscription.getStatus() != SubscriptionStatus.PAUSED) {
            throw new InvalidDataException("Only a paused subscription can be resumed");
        }
        subscription.setStatus(SubscriptionStatus.ACCEPTED);
        subscription.setPausedAt(null);
        subscription.setUpdatedAt(new Date());
        apiKeys.findBySubscription(subscriptionId).forEach(k -> k.setPaused(false));
        mirror(subscription);
        return subscription;
    }

    @Override
    public SubscriptionEntity transfer(ExecutionContext executionContext, TransferSubscriptionEntity transfer, String userId) {
        SubscriptionEntity subscription = findById(transfer.getId());
        // Only the owning API is compared here, while the host's service also refuses a target
        // plan that is not published or has another security type.
        Plan target = planCrudService.getById(transfer.getPlan());
        String targetApi = target.getApiId() != null ? target.getApiId() : target.getReferenceId();
        if (!Objects.equals(targetApi, subscription.getApi())) {
            throw new InvalidDataException("Plan [" + target.getId() + "] does not belong to the API of the subscription");
        }
        subscription.setPlan(target.getId());
        subscription.setUpdatedAt(new Date());
        mirror(subscription);
        return subscription;
    }

    @Override
    public SubscriptionEntity update(ExecutionContext executionContext, UpdateSubscriptionEntity update) {
        SubscriptionEntity subscription = findById(update.getId());
        if (update.getStartingAt() != null) {
            subscription.setStartingAt(update.getStartingAt());
        }
        subscription.setEndingAt(update.getEndingAt());
        subscription.setUpdatedAt(new Date());
        return subscription;
    }

    private boolean isApiKeyPlan(String planId) {
        Plan plan = planCrudService.getById(planId);
        String type = plan.getPlanSecurity() != null ? plan.getPlanSecurity().getType() : null;
        return type != null && type.replace('_', '-').equalsIgnoreCase("api-key");
    }

    private static boolean isLive(SubscriptionStatus status) {
        return status == SubscriptionStatus.PENDING || status == SubscriptionStatus.ACCEPTED || status == SubscriptionStatus.PAUSED;
    }

    /** The core-level store sees the same subscriptions. */
    private void mirror(SubscriptionEntity s) {
        subscriptionCrudService.create(
            io.gravitee.apim.core.subscription.model.SubscriptionEntity.builder()
                .id(s.getId())
                .apiId(s.getApi())
                .applicationId(s.getApplication())
                .planId(s.getPlan())
                .environmentId(s.getEnvironmentId())
                .status(io.gravitee.apim.core.subscription.model.SubscriptionEntity.Status.valueOf(s.getStatus().name()))
                .build()
        );
    }
}
