package com.mineza.gamma.module.aim.core.deployable.port.service_provider;

import com.mineza.gamma.module.aim.core.deployable.model.BroadcastRecipientOption;
import com.mineza.gamma.module.aim.core.deployable.model.SendBroadcastCommand;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

/** Deployable messages (broadcast): recipient lookup and sending. */
public interface ApimDeployableMessagesPort {

  /** The broadcast recipient options available in the current environment. */
  List<BroadcastRecipientOption> listRecipientOptions(ExecutionContext e);

  /** Sends {@code command} for deployable {@code apiId}; returns the message count. */
  int sendMessage(String apiId, SendBroadcastCommand command, ExecutionContext e);
}
