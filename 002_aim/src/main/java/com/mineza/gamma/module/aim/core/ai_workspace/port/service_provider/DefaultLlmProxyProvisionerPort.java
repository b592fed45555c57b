package com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider;

import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Driven port: the default LLM Proxy lifecycle — provision, update tags, delete. */
public interface DefaultLlmProxyProvisionerPort {
  /** Provision the default LLM Proxy API and return its id. The description may be null. */
  String provision(String name, String version, @Nullable String description, List<String> tags, List<? extends LlmProvider> providers, ExecutionContext context, String actorUserId);

  /** Set the tags of the default LLM Proxy. */
  void updateTags(String llmProxyApiId, List<String> tags, ExecutionContext context, String actorUserId);

  /** Delete the default LLM Proxy. */
  void delete(String llmProxyApiId, ExecutionContext context, String actorUserId);
}
