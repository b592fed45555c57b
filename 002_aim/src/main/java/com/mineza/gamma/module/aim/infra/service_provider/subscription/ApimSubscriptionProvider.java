package com.mineza.gamma.module.aim.infra.service_provider.subscription;

import com.mineza.gamma.module.aim.core.subscription.model.AcceptSubscriptionCommand;
import com.mineza.gamma.module.aim.core.subscription.model.ApiKey;
import com.mineza.gamma.module.aim.core.subscription.model.ChangeSubscriptionEndDateCommand;
import com.mineza.gamma.module.aim.core.subscription.model.CreateSubscriptionCommand;
import com.mineza.gamma.module.aim.core.subscription.model.RejectSubscriptionCommand;
import com.mineza.gamma.module.aim.core.subscription.model.RenewApiKeyCommand;
import com.mineza.gamma.module.aim.core.subscription.model.Subscription;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionConsumerStatus;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionFilters;
import com.mineza.gamma.module.aim.core.subscription.model.SubscriptionStatus;
import com.mineza.gamma.module.aim.core.subscription.model.TransferSubscriptionCommand;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;
import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.common.data.domain.Page;
import io.gravitee.rest.api.model.NewSubscriptionEntity;
import io.gravitee.rest.api.model.ProcessSubscriptionEntity;
import io.gravitee.rest.api.model.SubscriptionEntity;
import io.gravitee.rest.api.model.TransferSubscriptionEntity;
import io.gravitee.rest.api.model.UpdateSubscriptionEntity;
import io.gravitee.rest.api.model.application.ApplicationListItem;
import io.gravitee.rest.api.model.subscription.SubscriptionQuery;
import io.gravitee.rest.api.service.ApiKeyService;
import io.gravitee.rest.api.service.ApplicationService;
import io.gravitee.rest.api.service.SubscriptionService;
import io.gravitee.rest.api.service.UserService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.exceptions.InvalidDataException;
import io.gravitee.rest.api.service.exceptions.SubscriptionNotFoundException;
import io.gravitee.rest.api.service.exceptions.UserNotFoundException;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import lombok.RequiredArgsConstructor;
import org.jspecify.annotations.Nullable;

/** Subscription state of a proxy, read and changed through the platform's subscription, API key and application services. */
@RequiredArgsConstructor
public class ApimSubscriptionProvider implements SubscriptionApimPort {

    /**
     * The column order here must match the cell order written in exportAsCsv.
     */
    private static final String CSV_HEADER = "id,application,plan,status,subscribedBy,createdAt,processedAt,startingAt,endingAt";

    private final SubscriptionService subscriptionService;
    private final ApiKeyService apiKeyService;
    private final ApplicationService applicationService;
    private final UserService userService;
    private final PlanCrudService planCrudService;

    @Override
    public Page<Subscription> list(ExecutionContext executionContext, String apiId, int page, int pageSize, SubscriptionFilters filters) {
        // The whole matching set is fetched and copied so it can be sliced by index.
        List<SubscriptionEntity> all = List.copyOf(search(executionContext, apiId, filters));
        // The page index counts from zero, and a size below one becomes one; the long product
        // avoids int overflow for large page numbers. With 25 matches and size 10, page 2 gives
        // from 20 and 5 items, and page 3 gives from 25 and none.
        int size = Math.max(1, pageSize);
        int from = (int) Math.min((long) Math.max(0, page) * size, all.size());
        List<SubscriptionEntity> content = all.subList(from, Math.min(from + size, all.size()));
        // The page number echoes the request, and the total is the count of every match.
        return new Page<>(toDomain(executionContext, content), page, content.size(), all.size());
    }

    @Override
    public String exportAsCsv(ExecutionContext executionContext, String apiId, int page, int pageSize, SubscriptionFilters filters) {
        StringBuilder csv = new StringBuilder(CSV_HEADER).append('\n');
        // Only the requested page is exported, not every match.
        for (Subscription s : list(executionContext, apiId, page, pageSize, filters).getContent()) {
            // Names are preferred, falling back to the application or subscriber id when no name
            // was found; instants print in their ISO-8601 toString form.
            csv.append(String.join(",", csvCell(s.id()), csvCell(s.applicationName() != null ? s.applicationName() : s.applicationId()), csvCell(s.planId()),
                csvCell(s.status().name()), csvCell(s.subscribedByName() != null ? s.subscribedByName() : s.subscribedBy()), csvCell(s.createdAt()),
                csvCell(s.processedAt()), csvCell(s.startingAt()), csvCell(s.endingAt()))).append('\n');
        }
        return csv.toString();
    }

    @Override
    public Optional<Subscription> get(ExecutionContext executionContext, String apiId, String subscriptionId) {
        // A subscription outside this proxy or environment comes back empty, not as an error.
        return find(executionContext, apiId, subscriptionId).map(s -> toDomain(executionContext, List.of(s)).getFirst());
    }

    @Override
    public Subscription create(ExecutionContext executionContext, String apiId, CreateSubscriptionCommand command, String actorUserId) {
        Plan plan = planCrudService.getById(command.planId());
        // The plan's API id is used when set, otherwise its reference id, and it must equal the
        // proxy id, so a plan of another proxy is rejected before any subscription is created.
        if (!apiId.equals(plan.getApiId() != null ? plan.getApiId() : plan.getReferenceId())) {
            throw new InvalidDataException("Plan [" + command.planId() + "] is not a plan of proxy [" + apiId + "]");
        }
        return single(executionContext, subscriptionService.create(executionContext, new NewSubscriptionEntity(command.planId(), command.applicationId()), actorUserId));
    }

    @Override
    public Subscription accept(ExecutionContext executionContext, String apiId, String subscriptionId, AcceptSubscriptionCommand command, String actorUserId) {
        // Checked first so the platform never processes a subscription of another proxy or
        // environment.
        require(executionContext, apiId, subscriptionId);
        ProcessSubscriptionEntity process = new ProcessSubscriptionEntity();
        process.setId(subscriptionId);
        process.setAccepted(true);
        process.setReason(command.reason());
        process.setCustomApiKey(command.customApiKey());
        // Start and end dates are optional here, and toDate keeps a null as null.
        process.setStartingAt(toDate(command.startingAt()));
        process.setEndingAt(toDate(command.endingAt()));
        return single(executionContext, subscriptionService.process(executionContext, process, actorUserId));
    }

    @Override
    public Subscription reject(ExecutionContext executionContext, String apiId, String subscriptionId, RejectSubscriptionCommand command, String actorUserId) {
        require(executionContext, apiId, subscriptionId);
        ProcessSubscriptionEntity process = new ProcessSubscriptionEntity();
        process.setId(subscriptionId);
        process.setAccepted(false);
        process.setReason(command.reason());
        return single(executionContext, subscriptionService.process(executionContext, process, actorUserId));
    }

    @Override
    public Subscription close(ExecutionContext executionContext, String apiId, String subscriptionId, String actorUserId) {
        require(executionContext, apiId, subscriptionId);
        return single(executionContext, subscriptionService.close(executionContext, subscriptionId));
    }

    @Override
    public ApiKey renewApiKey(ExecutionContext executionContext, String apiId, String subscriptionId, RenewApiKeyCommand command, String actorUserId) {
        require(executionContext, apiId, subscriptionId);
        // The optional custom key is passed through, and the renewed key is mapped with the same
        // converter as listed keys.
        return ApiKeyQueryProvider.toDomain(apiKeyService.renew(executionContext, subscriptionId, command.customApiKey()));
    }

    @Override
    public void revokeApiKey(ExecutionContext executionContext, String apiId, String subscriptionId, String apiKeyId, String actorUserId) {
        require(executionContext, apiId, subscriptionId);
        // Only the subscription is checked against the proxy; the key id goes to the platform as
        // given.
        apiKeyService.revoke(executionContext, subscriptionId, apiKeyId);
    }

    @Override
    public void expireApiKey(ExecutionContext executionContext, String apiId, String subscriptionId, String apiKeyId, Instant expireAt, String actorUserId) {
        require(executionContext, apiId, subscriptionId);
        // expireAt must not be null, since Date.from rejects null.
        apiKeyService.updateExpireAt(executionContext, subscriptionId, apiKeyId, Date.from(expireAt));
    }

    @Override
    public Subscription transfer(ExecutionContext executionContext, String apiId, String subscriptionId, TransferSubscriptionCommand command, String actorUserId) {
        require(executionContext, apiId, subscriptionId);
        TransferSubscriptionEntity transfer = new TransferSubscriptionEntity();
        transfer.setId(subscriptionId);
        // Only the target plan is set on the transfer.
        transfer.setPlan(command.planId());
        return single(executionContext, subscriptionService.transfer(executionContext, transfer, actorUserId));
    }

    @Override
    public Subscription pause(ExecutionContext executionContext, String apiId, String subscriptionId, String actorUserId) {
        require(executionContext, apiId, subscriptionId);
        return single(executionContext, subscriptionService.pause(executionContext, subscriptionId));
    }

    @Override
    public Subscription resume(ExecutionContext executionContext, String apiId, String subscriptionId, String actorUserId) {
        require(executionContext, apiId, subscriptionId);
        return single(executionContext, subscriptionService.resume(executionContext, subscriptionId));
    }

    @Override
    public Subscription changeEndDate(ExecutionContext executionContext, String apiId, String subscriptionId, ChangeSubscriptionEndDateCommand command, String actorUserId) {
        require(executionContext, apiId, subscriptionId);
        UpdateSubscriptionEntity update = new UpdateSubscriptionEntity();
        update.setId(subscriptionId);
        // Unlike accept, the end date is required here, since Date.from throws on null.
        update.setEndingAt(Date.from(command.endingAt()));
        return single(executionContext, subscriptionService.update(executionContext, update));
    }

    private Collection<SubscriptionEntity> search(ExecutionContext executionContext, String apiId, SubscriptionFilters filters) {
        SubscriptionQuery query = new SubscriptionQuery();
        // The search is always restricted to this proxy, and each empty filter becomes null so the
        // query does not narrow on it.
        query.setApis(Set.of(apiId));
        // Statuses map to the platform enum by name, so each module status needs a platform
        // constant of the same name, or valueOf throws IllegalArgumentException.
        query.setStatuses(filters.statuses().isEmpty() ? null : filters.statuses().stream().map(s -> io.gravitee.rest.api.model.SubscriptionStatus.valueOf(s.name())).collect(Collectors.toSet()));
        query.setPlans(filters.planIds().isEmpty() ? null : filters.planIds());
        query.setApplications(filters.applicationIds().isEmpty() ? null : filters.applicationIds());
        // A blank API key counts as no filter.
        query.setApiKey(filters.apiKey() == null || filters.apiKey().isBlank() ? null : filters.apiKey());
        return subscriptionService.search(executionContext, query);
    }

    /** A subscription of another API or environment reads as absent. */
    private Optional<SubscriptionEntity> find(ExecutionContext executionContext, String apiId, String subscriptionId) {
        try {
            SubscriptionEntity s = subscriptionService.findById(subscriptionId);
            // Both the API id and the environment must match; Objects.equals lets a null
            // environment match only a null one.
            return apiId.equals(s.getApi()) && Objects.equals(executionContext.getEnvironmentId(), s.getEnvironmentId()) ? Optional.of(s) : Optional.empty();
        } catch (SubscriptionNotFoundException e) {
            // The platform's not-found exception also reads as absent.
            return Optional.empty();
        }
    }

    private void require(ExecutionContext executionContext, String apiId, String subscriptionId) {
        if (find(executionContext, apiId, subscriptionId).isEmpty()) {
            // This is the module's own not-found exception, written out in full because the
            // platform exception with the same simple name is imported.
            throw new com.mineza.gamma.module.aim.core.subscription.exception.SubscriptionNotFoundException(subscriptionId);
        }
    }

    /**
     * A single entity goes through the list converter, so even one result costs the batched name
     * lookups.
     */
    private Subscription single(ExecutionContext executionContext, SubscriptionEntity entity) {
        return toDomain(executionContext, List.of(entity)).getFirst();
    }

    /** Application and user names are read once for the whole list. */
    private List<Subscription> toDomain(ExecutionContext executionContext, List<SubscriptionEntity> entities) {
        // One findByIds call covers the distinct non-null application ids, and on duplicate ids
        // the first entry wins.
        Map<String, ApplicationListItem> applications = applicationService
            .findByIds(executionContext, entities.stream().map(SubscriptionEntity::getApplication).filter(Objects::nonNull).collect(Collectors.toSet()))
            .stream()
            .collect(Collectors.toMap(ApplicationListItem::getId, Function.identity(), (a, b) -> a));
        // Subscriber ids are gathered the same way and resolved in one user lookup.
        Map<String, String> userNames = userNames(executionContext, entities.stream().map(SubscriptionEntity::getSubscribedBy).filter(Objects::nonNull).collect(Collectors.toSet()));
        return entities.stream().map(s -> {
            // An application the lookup did not return leaves both application name and owner null
            // in the result.
            ApplicationListItem application = applications.get(s.getApplication());
            return new Subscription(
                s.getId(),
                s.getApplication(),
                s.getPlan(),
                SubscriptionStatus.valueOf(s.getStatus().name()),
                s.getConsumerStatus() == null ? null : SubscriptionConsumerStatus.valueOf(s.getConsumerStatus().name()),
                s.getSubscribedBy(),
                toInstant(s.getCreatedAt()),
                toInstant(s.getUpdatedAt()),
                toInstant(s.getProcessedAt()),
                toInstant(s.getStartingAt()),
                toInstant(s.getEndingAt()),
                s.getClientId(),
                s.getClientCertificate(),
                application == null ? null : application.getName(),
                application == null || application.getPrimaryOwner() == null ? null : application.getPrimaryOwner().getDisplayName(),
                s.getSubscribedBy() == null ? null : userNames.get(s.getSubscribedBy())
            );
        }).toList();
    }

    /**
     * An empty id set returns without calling the user service. If the service throws
     * UserNotFoundException, the whole map is empty and every subscriber name in that list comes
     * out null. Duplicate ids keep the first name.
     */
    private Map<String, String> userNames(ExecutionContext executionContext, Set<String> userIds) {
        if (userIds.isEmpty()) {
            return Map.of();
        }
        try {
            return userService.findByIds(executionContext, userIds, false).stream()
                .collect(Collectors.toMap(u -> u.getId(), u -> u.getDisplayName(), (a, b) -> a));
        } catch (UserNotFoundException e) {
            return Map.of();
        }
    }

    private static String csvCell(@Nullable Object value) {
        if (value == null) {
            return "";
        }
        String text = value.toString();
        // A cell containing a comma, quote or newline is wrapped in quotes with inner quotes
        // doubled, so a"b becomes "a""b"; any other text is written as is.
        return text.contains(",") || text.contains("\"") || text.contains("\n") ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }

    private static @Nullable Date toDate(@Nullable Instant instant) {
        return instant == null ? null : Date.from(instant);
    }

    private static @Nullable Instant toInstant(@Nullable Date date) {
        return date == null ? null : date.toInstant();
    }
}
