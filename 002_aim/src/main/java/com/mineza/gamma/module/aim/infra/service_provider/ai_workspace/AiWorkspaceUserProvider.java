package com.mineza.gamma.module.aim.infra.service_provider.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.UserAlreadyInWorkspaceException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.WorkspaceApplicationNotAllowedException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceUser;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceUserStatus;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceUserPort;
import com.mineza.gamma.module.aim.core.subscription.model.ApiKey;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ApiKeyQueryPort;
import com.mineza.gamma.module.aim.infra.service_provider.apim.AuditInfoFactory;

import io.gravitee.apim.core.subscription.model.SubscriptionReferenceType;
import io.gravitee.apim.core.subscription.use_case.CloseSubscriptionUseCase;
import io.gravitee.apim.core.subscription.use_case.CreateSubscriptionUseCase;
import io.gravitee.apim.core.subscription.use_case.SearchSubscriptionsUseCase;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.repository.management.model.ApplicationStatus;
import io.gravitee.rest.api.model.NewApplicationEntity;
import io.gravitee.rest.api.model.PrimaryOwnerEntity;
import io.gravitee.rest.api.model.SubscriptionEntity;
import io.gravitee.rest.api.model.SubscriptionStatus;
import io.gravitee.rest.api.model.TransferSubscriptionEntity;
import io.gravitee.rest.api.model.UserEntity;
import io.gravitee.rest.api.model.application.ApplicationListItem;
import io.gravitee.rest.api.model.application.ApplicationQuery;
import io.gravitee.rest.api.model.application.ApplicationSettings;
import io.gravitee.rest.api.model.application.SimpleApplicationSettings;
import io.gravitee.rest.api.model.common.PageableImpl;
import io.gravitee.rest.api.model.subscription.SubscriptionQuery;
import io.gravitee.rest.api.model.v4.plan.GenericPlanEntity;
import io.gravitee.rest.api.sanitizer.HtmlSanitizer;
import io.gravitee.rest.api.service.ApplicationService;
import io.gravitee.rest.api.service.SubscriptionService;
import io.gravitee.rest.api.service.UserService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.exceptions.PlanAlreadySubscribedException;
import io.gravitee.rest.api.service.exceptions.SubscriptionNotFoundException;

import java.time.Clock;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * {@link AiWorkspaceUserPort} backed by APIM services run as {@code ctx}; this adapter maps APIM's
 * subscription/application models to the module's {@link WorkspaceUser} / {@link AiWorkspaceUserPort.Page}.
 */
@Component
@RequiredArgsConstructor
public class AiWorkspaceUserProvider implements AiWorkspaceUserPort {

    private static final Logger LOG = NodeLoggerFactory.getLogger(AiWorkspaceUserProvider.class);

    /** Prefix of the per-user Application name used when the user has no showable display name. */
    private static final String APPLICATION_NAME_PREFIX = "ai-workspace-user-";

    /** The page size {@link #listAllMembers} walks with. */
    private static final int MEMBER_PAGE_SIZE = 100;

    /** Bounds {@link #listAllMembers} to this many pages per call. */
    private static final int MAX_MEMBER_PAGES = 100;

    /** The primary owner id that stands for "no resolvable owner". */
    private static final String UNKNOWN_OWNER_ID = "0";

    /** The statuses that make a subscription a membership. */
    private static final Set<SubscriptionStatus> ACTIVE_STATUSES = Set.of(
        SubscriptionStatus.ACCEPTED,
        SubscriptionStatus.PENDING,
        SubscriptionStatus.PAUSED
    );

    /**
     * Subscription age, creation time then id so the order is total and stable across ties; a missing
     * {@code createdAt} sorts first.
     */
    private static final Comparator<SubscriptionEntity> BY_CREATION = Comparator
        .comparing(SubscriptionEntity::getCreatedAt, Comparator.nullsFirst(Comparator.naturalOrder()))
        .thenComparing(SubscriptionEntity::getId, Comparator.nullsFirst(Comparator.naturalOrder()));

    /** Owned Applications oldest first, then id; a missing {@code createdAt} sorts last. */
    private static final Comparator<ApplicationListItem> OLDEST_OWNED = Comparator
        .comparing(ApplicationListItem::getCreatedAt, Comparator.nullsLast(Comparator.naturalOrder()))
        .thenComparing(ApplicationListItem::getId, Comparator.nullsLast(Comparator.naturalOrder()));

    private final ApplicationService applicationService;
    private final CreateSubscriptionUseCase createSubscriptionUseCase;
    private final SearchSubscriptionsUseCase searchSubscriptionsUseCase;
    private final CloseSubscriptionUseCase closeSubscriptionUseCase;
    private final SubscriptionService subscriptionService;
    private final ApiKeyQueryPort apiKeyQueryPort;
    private final UserService userService;
    private final Clock clock;

    @Override
    public AiWorkspaceUserPort.Page list(ExecutionContext ctx, String apiProductId, int page, int perPage) {
        // `null` applicationIds = no filter on the Application: every subscription on this API Product.
        final io.gravitee.common.data.domain.Page<SubscriptionEntity> found = searchPage(ctx, apiProductId, null, page, perPage);
        if (found == null) {
            // A null page reads as "no members".
            return AiWorkspaceUserPort.Page.empty();
        }
        final List<SubscriptionEntity> subscriptions = found.getContent();
        // Owners are resolved only for this page's Applications. A subscription whose Application
        // has no resolvable owner gets a null userId.
        final Map<String, String> userIdByApplicationId = resolveUserIds(ctx, subscriptions);
        final List<WorkspaceUser> members = subscriptions
            .stream()
            .map(subscription -> toWorkspaceUser(subscription, userIdByApplicationId.get(subscription.getApplication())))
            .toList();
        logMembershipsWithoutAUser(apiProductId, members);
        // The total is the search's count of subscriptions, not of distinct users. Members here
        // are not collapsed per Application, unlike in listAllMembers.
        return new AiWorkspaceUserPort.Page(members, found.getTotalElements());
    }

    @Override
    public AiWorkspaceUserPort.Membership listAllMembers(ExecutionContext ctx, String apiProductId) {
        // Insertion order keeps each Application at the position of its first subscription seen,
        // so the result follows search order even when a later page holds a newer subscription for
        // it. maxBy keeps the existing entry when BY_CREATION compares equal.
        final LinkedHashMap<String, SubscriptionEntity> newestByApplication = new LinkedHashMap<>();
        // At most MAX_MEMBER_PAGES * MEMBER_PAGE_SIZE = 10,000 subscriptions are read per call. A
        // workspace with more leaves the loop at its bound below.
        for (int page = 1; page <= MAX_MEMBER_PAGES; page++) {
            final io.gravitee.common.data.domain.Page<SubscriptionEntity> found = searchPage(ctx, apiProductId, null, page, MEMBER_PAGE_SIZE);
            // Both a null page and an empty page end the walk. Either way, what was gathered so
            // far is returned with the complete flag set.
            if (found == null || found.getContent().isEmpty()) {
                // A failed read, or the end of the walk (the pages past the data are empty).
                return new AiWorkspaceUserPort.Membership(toMemberBudgets(newestByApplication), true);
            }
            // Keep only the newest subscription per Application, page by page.
            found
                .getContent()
                .stream()
                .filter(subscription -> subscription.getApplication() != null)
                .forEach(subscription -> newestByApplication.merge(subscription.getApplication(), subscription, BinaryOperator.maxBy(BY_CREATION)));
            // A page shorter than MEMBER_PAGE_SIZE ends the walk with no further request. For
            // example, 250 subscriptions are read as pages of 100, 100 and 50. A total that is an
            // exact multiple, say 200, costs one more request, which returns an empty page.
            if (found.getContent().size() < MEMBER_PAGE_SIZE) {
                // A short page is the last page.
                return new AiWorkspaceUserPort.Membership(toMemberBudgets(newestByApplication), true);
            }
        }
        // The page bound was reached: the result covers only part of the workspace.
        LOG.warn(
            "AI Workspace {} has more members than the {} this read covers; the spend ranking shows the first of them",
            apiProductId,
            MAX_MEMBER_PAGES * MEMBER_PAGE_SIZE
        );
        // false tells the caller the result covers only the first 10,000 subscriptions read.
        return new AiWorkspaceUserPort.Membership(toMemberBudgets(newestByApplication), false);
    }

    private static List<AiWorkspaceUserPort.MemberBudget> toMemberBudgets(Map<String, SubscriptionEntity> newestByApplication) {
        return newestByApplication
            .values()
            .stream()
            .map(subscription -> new AiWorkspaceUserPort.MemberBudget(subscription.getApplication(), subscription.getPlan()))
            .toList();
    }

    @Override
    public AiWorkspaceUserPort.MemberNames findMemberNames(ExecutionContext ctx, Set<String> applicationIds) {
        // Returns early without calling findByIds when nothing is asked for.
        if (applicationIds.isEmpty()) {
            return AiWorkspaceUserPort.MemberNames.resolved(Map.of());
        }
        final Set<ApplicationListItem> applications = applicationService.findByIds(ctx, applicationIds);
        logApplicationsWithoutAnOwner(applications);
        // The filter keeps null owners out, since Collectors.toMap throws on a null value. A
        // duplicated Application id would throw IllegalStateException.
        final Map<String, String> ownerByApplicationId = applications
            .stream()
            .filter(application -> ownerOf(application) != null)
            .collect(Collectors.toMap(ApplicationListItem::getId, AiWorkspaceUserProvider::ownerOf));
        // No owned Applications means no user lookup. This is reported as resolved, not
        // unresolved.
        if (ownerByApplicationId.isEmpty()) {
            return AiWorkspaceUserPort.MemberNames.resolved(Map.of());
        }
        // A failed user lookup makes the whole result unresolved.
        return displayNamesOf(ctx, Set.copyOf(ownerByApplicationId.values()))
            .map(nameByUserId ->
                AiWorkspaceUserPort.MemberNames.resolved(
                    ownerByApplicationId
                        .entrySet()
                        .stream()
                        .filter(entry -> nameByUserId.containsKey(entry.getValue()))
                        .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, entry -> nameByUserId.get(entry.getValue())))
                )
            )
            .orElseGet(AiWorkspaceUserPort.MemberNames::unresolved);
    }

    /**
     * The showable display name of each user, or empty if the lookup failed.
     */
    private Optional<Map<String, String>> displayNamesOf(ExecutionContext ctx, Set<String> userIds) {
        try {
            // Users without an id or a showable name are dropped before collecting, since
            // toUnmodifiableMap rejects null keys and values. Two users with the same id would
            // throw IllegalStateException, which the catch turns into an empty result like any
            // other runtime failure.
            return Optional.of(
                userService
                    .findByIds(ctx, userIds)
                    .stream()
                    .filter(user -> user.getId() != null && showableName(user.getDisplayName(), user.getId()) != null)
                    .collect(
                        Collectors.toUnmodifiableMap(
                            UserEntity::getId,
                            user -> showableName(user.getDisplayName(), user.getId())
                        )
                    )
            );
        } catch (RuntimeException cause) {
            LOG.debug("Could not resolve the display names of members {}", userIds, cause);
            return Optional.empty();
        }
    }

    @Override
    public Map<String, String> listApplicationBudgets(ExecutionContext ctx, String apiProductId, int page, int perPage) {
        // Budget (plan) per Application.
        final io.gravitee.common.data.domain.Page<SubscriptionEntity> found = searchPage(ctx, apiProductId, null, page, perPage);
        // Keys are the Application ids of this page only. The same Application on another page is
        // collapsed separately, so a caller joining pages may see it twice.
        if (found == null) {
            // A null page reads as "no budgets", like list().
            return Map.of();
        }
        // Collapsing to the newest subscription per Application keeps the pairing one-to-one.
        return found
            .getContent()
            .stream()
            // Collectors.toMap would throw on a null key.
            .filter(subscription -> subscription.getApplication() != null)
            .collect(Collectors.toMap(SubscriptionEntity::getApplication, Function.identity(), BinaryOperator.maxBy(BY_CREATION)))
            .entrySet()
            .stream()
            .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, entry -> entry.getValue().getPlan()));
    }

    @Override
    public boolean isAlreadyMember(ExecutionContext ctx, String apiProductId, String userId) {
        final Set<String> ownedApplicationIds = applicationsOwnedBy(ctx, userId)
            .stream()
            .map(ApplicationListItem::getId)
            .collect(Collectors.toUnmodifiableSet());
        if (ownedApplicationIds.isEmpty()) {
            // A user owning no Application holds no membership.
            return false;
        }
        // Any subscription on this API Product carried by one of the user's own Applications means they are
        // already a member.
        final io.gravitee.common.data.domain.Page<SubscriptionEntity> found = searchPage(ctx, apiProductId, ownedApplicationIds, 1, 1);
        // A one-element page is enough, since only existence matters.
        return found != null && !found.getContent().isEmpty();
    }

    @Override
    public List<String> findMembershipIds(ExecutionContext ctx, String apiProductId, String userId) {
        // isAlreadyMember's match rule, enumerated: every subscription on this API Product under one of the user's
        // own Applications, oldest first, from a single page.
        final Set<String> ownedApplicationIds = applicationsOwnedBy(ctx, userId)
            .stream()
            .map(ApplicationListItem::getId)
            .collect(Collectors.toUnmodifiableSet());
        if (ownedApplicationIds.isEmpty()) {
            return List.of();
        }
        // Only the first 100 matching subscriptions are read, and the sort orders just those. A
        // user with more memberships gets a partial list.
        final io.gravitee.common.data.domain.Page<SubscriptionEntity> found = searchPage(
            ctx,
            apiProductId,
            ownedApplicationIds,
            1,
            100
        );
        if (found == null) {
            return List.of();
        }
        return found.getContent().stream().sorted(BY_CREATION).map(SubscriptionEntity::getId).toList();
    }

    /**
     * The Applications the user is primary owner of, among those the application search returns for the user.
     */
    private List<ApplicationListItem> applicationsOwnedBy(ExecutionContext ctx, String userId) {
        // The filter drops every Application the search returns whose primary owner is not this
        // user, including ones with no resolvable owner.
        return applicationService
            .search(ctx, ApplicationQuery.builder().user(userId).build(), null, null)
            .getContent()
            .stream()
            .filter(application -> userId.equals(ownerOf(application)))
            .toList();
    }

    @Override
    public WorkspaceUser subscribe(ExecutionContext ctx, String apiProductId, String budgetId, String applicationId, String userId, String actorId) {
        final io.gravitee.apim.core.subscription.model.SubscriptionEntity subscription;
        try {
            // The audit is built via the shared AuditInfoFactory so the actor is propagated explicitly.
            subscription = createSubscriptionUseCase
                .execute(
                    CreateSubscriptionUseCase.Input.builder()
                        .referenceId(apiProductId)
                        .referenceType(SubscriptionReferenceType.API_PRODUCT)
                        .planId(budgetId)
                        .applicationId(applicationId)
                        .auditInfo(AuditInfoFactory.of(ctx, actorId))
                        .build()
                )
                .subscription();
        } catch (PlanAlreadySubscribedException e) {
            // Only PlanAlreadySubscribedException is translated. Any other failure from the use
            // case propagates unchanged.
            throw new UserAlreadyInWorkspaceException(userId, apiProductId);
        }
        return new WorkspaceUser(
            subscription.getId(),
            userId,
            applicationId,
            budgetId,
            toWorkspaceUserStatus(subscription.getStatus())
        );
    }

    @Override
    public WorkspaceUser assignBudget(ExecutionContext ctx, String subscriptionId, String budgetId, @Nullable String userId, String actorId) {
        // Moves the subscription to the new budget's plan.
        final TransferSubscriptionEntity transfer = new TransferSubscriptionEntity();
        transfer.setId(subscriptionId);
        transfer.setPlan(budgetId);
        // actorId is passed so the transfer is attributed to the caller's actor.
        final SubscriptionEntity subscription = subscriptionService.transfer(ctx, transfer, actorId);
        // The caller supplies the user, which the transferred subscription does not carry.
        return toWorkspaceUser(subscription, userId);
    }

    @Override
    public void unsubscribe(ExecutionContext ctx, String apiProductId, String subscriptionId, String actorId) {
        closeSubscriptionUseCase.execute(
            CloseSubscriptionUseCase.Input.builder()
                .subscriptionId(subscriptionId)
                .referenceId(apiProductId)
                .referenceType(SubscriptionReferenceType.API_PRODUCT)
                // Attribute the close to the real actor explicitly.
                .auditInfo(AuditInfoFactory.of(ctx, actorId))
                .build()
        );
    }

    /**
     * Logs the memberships that map to no user ({@link #resolveUserIds} found no owner for their Application).
     */
    private static void logMembershipsWithoutAUser(String apiProductId, List<WorkspaceUser> members) {
        // Members with a null userId are exactly those whose Application had no resolvable owner.
        final List<String> withoutAUser = members.stream().filter(member -> member.userId() == null).map(WorkspaceUser::subscriptionId).toList();
        if (withoutAUser.isEmpty()) {
            return;
        }
        // One line for the whole page.
        LOG.debug(
            "AI Workspace {} has {} subscription(s) whose application has no resolvable owner, so they map to no workspace user: {}",
            apiProductId,
            withoutAUser.size(),
            withoutAUser
        );
    }

    /**
     * One page of the membership subscriptions (active statuses) on the API Product, optionally restricted to
     * {@code applicationIds}.
     */
    private io.gravitee.common.data.domain.Page<SubscriptionEntity> searchPage(ExecutionContext ctx, String apiProductId, Set<String> applicationIds, int page, int perPage) {
        // A null applicationIds puts no filter on the Application. ACTIVE_STATUSES always limits
        // results to ACCEPTED, PENDING and PAUSED.
        return searchSubscriptionsUseCase.execute(
            new SearchSubscriptionsUseCase.Input(
                ctx,
                apiProductId,
                SubscriptionReferenceType.API_PRODUCT,
                applicationIds,
                null,
                ACTIVE_STATUSES,
                null,
                new PageableImpl(page, perPage)
            )
        ).page();
    }

    /**
     * Maps each subscription's Application to its primary owner. Applications with no resolvable primary owner
     * are left out.
     */
    private Map<String, String> resolveUserIds(ExecutionContext ctx, List<SubscriptionEntity> subscriptions) {
        // Subscriptions without an Application are skipped, and the set removes repeats, so each
        // Application is fetched once.
        final Set<String> applicationIds = subscriptions.stream().map(SubscriptionEntity::getApplication).filter(Objects::nonNull).collect(Collectors.toSet());
        if (applicationIds.isEmpty()) {
            return Map.of();
        }
        final Set<ApplicationListItem> applications = applicationService.findByIds(ctx, applicationIds);
        logApplicationsWithoutAnOwner(applications);
        // Collectors.toMap would throw IllegalStateException on a duplicated Application id in the
        // returned set.
        return applications
            .stream()
            .filter(application -> ownerOf(application) != null)
            .collect(Collectors.toMap(ApplicationListItem::getId, AiWorkspaceUserProvider::ownerOf));
    }

    private static @Nullable String ownerOf(ApplicationListItem application) {
        final PrimaryOwnerEntity owner = application.getPrimaryOwner();
        // An owner id equal to UNKNOWN_OWNER_ID is treated like a missing owner. Such Applications
        // never count as owned and map to no user.
        return owner == null || UNKNOWN_OWNER_ID.equals(owner.getId()) ? null : owner.getId();
    }

    private static void logApplicationsWithoutAnOwner(Set<ApplicationListItem> applications) {
        // Avoid traversing the batch for a sentence nobody will read.
        if (!LOG.isDebugEnabled()) {
            return;
        }
        final List<String> unowned = applications.stream().filter(application -> ownerOf(application) == null).map(ApplicationListItem::getId).toList();
        if (!unowned.isEmpty()) {
            LOG.debug("Application(s) {} have no primary owner, so the members holding them are unattributed", unowned);
        }
    }

    @Override
    public Optional<String> findApplication(ExecutionContext ctx, String apiProductId, String userId) {
        // Only Applications the user is primary owner of, and whose status matches ACTIVE ignoring
        // case, are candidates.
        final List<ApplicationListItem> owned = applicationsOwnedBy(ctx, userId).stream().filter(AiWorkspaceUserProvider::isActive).toList();
        if (owned.isEmpty()) {
            return Optional.empty();
        }
        final Set<String> ownedIds = owned.stream().map(ApplicationListItem::getId).collect(Collectors.toUnmodifiableSet());
        final SubscriptionQuery query = new SubscriptionQuery();
        query.setApplications(ownedIds);
        query.setReferenceType(GenericPlanEntity.ReferenceType.API_PRODUCT);
        // A null search result is treated as no subscriptions.
        final Collection<SubscriptionEntity> found = Optional.ofNullable(subscriptionService.search(ctx, query)).orElseGet(List::of);
        // Prefer an Application subscribed on THIS Product.
        final Set<String> inThisWorkspace = applicationIdsOn(found, ownedIds, apiProductId);
        // Example: a user owns A, which is older and subscribed only on another API Product, and
        // B, which is newer and subscribed here. B is returned. If the user owns only A, A is
        // returned. An owned Application with no API Product subscription at all is never
        // returned, so a user whose Applications hold none gets empty.
        if (!inThisWorkspace.isEmpty()) {
            return oldestOwned(owned, inThisWorkspace);
        }
        // Otherwise fall back to an Application subscribed on any API Product.
        return oldestOwned(owned, applicationIdsOn(found, ownedIds, null));
    }

    private static boolean isActive(ApplicationListItem application) {
        return ApplicationStatus.ACTIVE.name().equalsIgnoreCase(application.getStatus());
    }

    /** {@code null} lifts the Product scope of {@link #findApplication}'s cross-product fallback, nothing else. */
    private static Set<String> applicationIdsOn(
        Collection<SubscriptionEntity> subscriptions,
        Set<String> ownedIds,
        @Nullable String apiProductId
    ) {
        return subscriptions
            .stream()
            .filter(subscription -> SubscriptionReferenceType.API_PRODUCT.name().equals(subscription.getReferenceType()))
            .filter(subscription -> apiProductId == null || apiProductId.equals(subscription.getReferenceId()))
            .map(SubscriptionEntity::getApplication)
            .filter(ownedIds::contains)
            .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * The oldest of the owned Applications whose id is in {@code applicationIds}.
     */
    private static Optional<String> oldestOwned(List<ApplicationListItem> owned, Set<String> applicationIds) {
        return owned
            .stream()
            .filter(application -> applicationIds.contains(application.getId()))
            .min(OLDEST_OWNED)
            .map(ApplicationListItem::getId);
    }

    @Override
    public String createApplication(ExecutionContext ctx, String userId) {
        final NewApplicationEntity application = new NewApplicationEntity();
        // Example: user "u1" with no showable display name gets an Application named
        // "ai-workspace-user-u1".
        application.setName(applicationNameFor(ctx, userId));
        application.setDescription("AI Workspace access for user " + userId);
        final ApplicationSettings settings = new ApplicationSettings();
        // Only the simple-application settings are set, so no OAuth client settings are sent.
        settings.setApp(new SimpleApplicationSettings());
        application.setSettings(settings);
        try {
            // Only IllegalStateException becomes WorkspaceApplicationNotAllowedException. Other
            // failures propagate.
            return applicationService.create(ctx, application, userId).getId();
        } catch (IllegalStateException e) {
            // Surface the server's message, typed so the use case speaks no APIM vocabulary.
            throw new WorkspaceApplicationNotAllowedException(userId, e.getMessage());
        }
    }

    @Override
    public void archiveApplication(ExecutionContext ctx, String applicationId) {
        // Archive, not delete.
        applicationService.archive(ctx, applicationId);
    }

    @Override
    public Optional<WorkspaceUser> findBySubscriptionId(ExecutionContext ctx, String apiProductId, String subscriptionId) {
        // Lookup by id, not a roster scan; an unknown id reads as "no member".
        final SubscriptionEntity subscription;
        try {
            // Only SubscriptionNotFoundException reads as absent. Other exceptions from findById
            // propagate.
            subscription = subscriptionService.findById(subscriptionId);
        } catch (SubscriptionNotFoundException e) {
            return Optional.empty();
        }
        // A subscription that exists but is on another API Product, has another reference type, or
        // has a status outside ACTIVE_STATUSES reads as absent, like an unknown id.
        if (!isMembershipOf(apiProductId, subscription)) {
            return Optional.empty();
        }
        // userId is null when the Application has no resolvable owner. The member is still
        // returned.
        final String userId = resolveUserIds(ctx, List.of(subscription)).get(subscription.getApplication());
        return Optional.of(toWorkspaceUser(subscription, userId));
    }

    @Override
    public boolean isMemberOfWorkspace(ExecutionContext ctx, String apiProductId, String subscriptionId) {
        // A subscription is a member iff it exists, is on this workspace's API Product, and is active.
        final SubscriptionEntity subscription;
        try {
            // Same rule as findBySubscriptionId: only a missing subscription reads as false, and
            // other exceptions propagate.
            subscription = subscriptionService.findById(subscriptionId);
        } catch (SubscriptionNotFoundException e) {
            return false;
        }
        return isMembershipOf(apiProductId, subscription);
    }

    private static boolean isMembershipOf(String apiProductId, SubscriptionEntity subscription) {
        return (
            SubscriptionReferenceType.API_PRODUCT.name().equals(subscription.getReferenceType()) &&
            apiProductId.equals(subscription.getReferenceId()) &&
            ACTIVE_STATUSES.contains(subscription.getStatus())
        );
    }

    /**
     * When several keys are usable, the first in the order findBySubscription returns wins.
     */
    @Override
    public Optional<String> findApiKey(String subscriptionId) {
        // The first usable key of the subscription.
        return apiKeyQueryPort
            .findBySubscription(subscriptionId)
            .stream()
            .filter(this::isUsable)
            .findFirst()
            .map(ApiKey::key);
    }

    /** Not revoked, not paused, and not expired. */
    private boolean isUsable(ApiKey key) {
        // isAfter is strict, so a key whose expireAt equals the clock's current instant is already
        // unusable. Time comes from the injected Clock, not the system clock.
        return !key.revoked() && !key.paused() && (key.expireAt() == null || key.expireAt().isAfter(clock.instant()));
    }

    private static WorkspaceUser toWorkspaceUser(SubscriptionEntity subscription, @Nullable String userId) {
        return new WorkspaceUser(
            subscription.getId(),
            userId,
            subscription.getApplication(),
            subscription.getPlan(),
            toWorkspaceUserStatus(subscription.getStatus())
        );
    }

    /**
     * Management subscription status -> module {@link WorkspaceUserStatus}: {@code ACCEPTED} maps to
     * {@code ACTIVE}, {@code PENDING} and {@code PAUSED} to their namesakes; any other status, and {@code null},
     * to {@code UNKNOWN}.
     */
    private static WorkspaceUserStatus toWorkspaceUserStatus(@Nullable SubscriptionStatus status) {
        // null is handled before the switch, which would throw NullPointerException on a null
        // selector.
        if (status == null) {
            return WorkspaceUserStatus.UNKNOWN;
        }
        return switch (status) {
            case ACCEPTED -> WorkspaceUserStatus.ACTIVE;
            case PENDING -> WorkspaceUserStatus.PENDING;
            case PAUSED -> WorkspaceUserStatus.PAUSED;
            default -> WorkspaceUserStatus.UNKNOWN;
        };
    }

    /**
     * The same mapping for the core subscription model's status, as returned by subscription creation.
     */
    private static WorkspaceUserStatus toWorkspaceUserStatus(io.gravitee.apim.core.subscription.model.SubscriptionEntity.Status status) {
        // Same null guard as the management-status overload.
        if (status == null) {
            return WorkspaceUserStatus.UNKNOWN;
        }
        return switch (status) {
            case ACCEPTED -> WorkspaceUserStatus.ACTIVE;
            case PENDING -> WorkspaceUserStatus.PENDING;
            case PAUSED -> WorkspaceUserStatus.PAUSED;
            default -> WorkspaceUserStatus.UNKNOWN;
        };
    }

    /**
     * The Application name: the user's showable display name when there is one, otherwise a name derived from
     * the user id.
     */
    private String applicationNameFor(ExecutionContext ctx, String userId) {
        final String displayName = showableDisplayName(ctx, userId);
        return displayName != null ? displayName : APPLICATION_NAME_PREFIX + userId;
    }

    /**
     * The user's display name, unless resolving it failed or it is no showable name.
     */
    private @Nullable String showableDisplayName(ExecutionContext ctx, String userId) {
        try {
            // Any runtime failure, including a null user from findById, falls back to the
            // id-derived name.
            return showableName(userService.findById(ctx, userId).getDisplayName(), userId);
        } catch (RuntimeException cause) {
            // Naming is best-effort: a failed lookup must not fail the creation it decorates.
            LOG.debug("Could not resolve the display name of user {}", userId, cause);
            return null;
        }
    }

    /**
     * The sanitized, trimmed name, or {@code null} when it is missing, blank or just the user id.
     */
    private static @Nullable String showableName(@Nullable String name, String userId) {
        if (name == null) {
            return null;
        }
        // Sanitizing comes before trimming and the id check, so the comparison sees the sanitized
        // text.
        final String sanitized = HtmlSanitizer.sanitize(name);
        // A null from the sanitizer counts as empty.
        final String trimmed = sanitized == null ? "" : sanitized.trim();
        // Example: for user "u1", a display name " u1 " trims to "u1" and is rejected, so the
        // Application falls back to the id-derived name.
        return trimmed.isEmpty() || trimmed.equals(userId) ? null : trimmed;
    }
}
