package com.mineza.gamma.module.aim.core.deployable.port.service_provider;

import com.mineza.gamma.module.aim.core.deployable.model.GroupOption;
import com.mineza.gamma.module.aim.core.deployable.model.GroupWithMembers;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

/**
 * Deployable group operations: listing groups as options and loading the members of groups. Emits
 * {@link GroupOption} and {@link GroupWithMembers}.
 */
public interface ApimDeployableGroupsPort {

  /** All groups of the current environment as selectable options. */
  List<GroupOption> listGroups(ExecutionContext e);

  /** Resolves the given group ids to their {@link GroupWithMembers}. */
  List<GroupWithMembers> getGroupMembers(List<String> groupIds, ExecutionContext e);
}
