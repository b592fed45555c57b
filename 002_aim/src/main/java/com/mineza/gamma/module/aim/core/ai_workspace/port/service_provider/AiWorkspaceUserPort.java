package com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider;

import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceUser;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** Driven port: WorkspaceUser access + membership provisioning. */
public interface AiWorkspaceUserPort {
  /** The id of the user's Application if it already exists. */
  Optional<String> findApplication(ExecutionContext context, String aiWorkspaceId, String userId);

  /**
   * Create an Application for the user and return its id.
   */
  String createApplication(ExecutionContext context, String userId);

  /** Archive an Application. */
  void archiveApplication(ExecutionContext context, String applicationId);

  /** One page of the workspace's users. */
  Page list(ExecutionContext context, String aiWorkspaceId, int page, int perPage);

  /** Every member's {@code (applicationId, budgetId)}. */
  Membership listAllMembers(ExecutionContext context, String aiWorkspaceId);

  /** The display names of the Applications behind {@code applicationIds}. */
  MemberNames findMemberNames(ExecutionContext context, Set<String> applicationIds);

  /** The budget of each application, paginated. */
  Map<String, String> listApplicationBudgets(ExecutionContext context, String aiWorkspaceId, int page, int perPage);

  /** Whether one of the user's Applications is already a member here. */
  boolean isAlreadyMember(ExecutionContext context, String aiWorkspaceId, String userId);

  /**
   * The membership ids of the user's Applications in the workspace.
   */
  List<String> findMembershipIds(ExecutionContext context, String aiWorkspaceId, String userId);

  /** Whether the subscription is a member of this workspace. */
  boolean isMemberOfWorkspace(ExecutionContext context, String aiWorkspaceId, String subscriptionId);

  /** The workspace user behind a subscription. */
  Optional<WorkspaceUser> findBySubscriptionId(ExecutionContext context, String aiWorkspaceId, String subscriptionId);

  /** The API key of a subscription, if any. */
  Optional<String> findApiKey(String subscriptionId);

  /** Subscribe a user's Application to the workspace under a budget. */
  WorkspaceUser subscribe(ExecutionContext context, String aiWorkspaceId, String budgetId, String applicationId, String userId, String actorUserId);

  /** Move a user's subscription to the plan of a budget. */
  WorkspaceUser assignBudget(
    ExecutionContext context,
    String subscriptionId,
    String budgetId,
    @Nullable String userId,
    String actorUserId
  );

  /** Close one subscription. */
  void unsubscribe(ExecutionContext context, String aiWorkspaceId, String subscriptionId, String actorUserId);

  /** One page of members. */
  record Page(List<WorkspaceUser> members, long total) {
    /**
     * A fixed empty result with no members and a total of 0, so callers never receive a null page.
     */
    public static Page empty() {
      return new Page(List.of(), 0L);
    }
  }

  /** Every member's {@code (applicationId, budgetId)} assignment. */
  record Membership(List<MemberBudget> members, boolean complete) {}

  /** One member's {@code (applicationId, budgetId)} assignment. */
  record MemberBudget(String applicationId, String budgetId) {}

  /** Member display names by application id. */
  record MemberNames(Map<String, String> byApplicationId, boolean resolved) {
    /**
     * Marks the lookup as successful. An empty map here still means the names were read and none
     * were found.
     */
    public static MemberNames resolved(Map<String, String> byApplicationId) {
      return new MemberNames(byApplicationId, true);
    }

    /**
     * Has the same empty map as resolved(Map.of()), so only the resolved flag separates a failed
     * lookup from one that found no names. Callers must check the flag, not the map's size.
     */
    public static MemberNames unresolved() {
      return new MemberNames(Map.of(), false);
    }
  }
}
