package com.mineza.gamma.module.aim.core.deployable.port.service_provider;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableMember;
import com.mineza.gamma.module.aim.core.deployable.model.UserOption;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Deployable member operations: listing, adding, updating and removing API members. */
public interface ApimDeployableMembersPort {

  /** Current API members, each with its role. */
  List<DeployableMember> getMembers(String apiId, ExecutionContext e);

  /** Adds a single API member with the given role and returns the added member. */
  DeployableMember addMember(String apiId, String userId, String role, ExecutionContext e);

  /** Sets {@code userId}'s role on the API and returns the updated member. */
  DeployableMember updateMember(String apiId, String userId, String role, ExecutionContext e);

  /** Removes {@code userId} from the API membership. */
  void deleteMember(String apiId, String userId, ExecutionContext e);

  /** The API role names assignable in the organization. */
  List<String> listApiRoles(String organizationId);

  /** Searches users by {@code query} as assignable options. */
  List<UserOption> searchUsers(ExecutionContext e, String query);

  /**
   * Transfers the primary ownership of the API to another user, found by {@code newOwnerUserId}
   * or else by {@code newOwnerReference}, giving the previous owner {@code previousOwnerRole}.
   */
  void transferOwnership(
      String apiId,
      @Nullable String newOwnerUserId,
      @Nullable String newOwnerReference,
      String memberType,
      String previousOwnerRole,
      ExecutionContext e);
}
