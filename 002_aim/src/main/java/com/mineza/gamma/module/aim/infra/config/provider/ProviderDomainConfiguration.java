/*
 * Spring configuration that builds two beans for the provider area. The first is a
 * DispatchingModelDiscovery, configured from environment properties and the aimObjectMapper. The
 * second is an LlmProxyProviderModelsUsage that wraps the LLM proxy repository.
 */
package com.mineza.gamma.module.aim.infra.config.provider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ModelDiscoveryPort;
import com.mineza.gamma.module.aim.infra.service_provider.provider.DispatchingModelDiscovery;
import com.mineza.gamma.module.aim.infra.service_provider.provider.LlmProxyProviderModelsUsage;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class ProviderDomainConfiguration {

  /**
   * Fallback model names passed to the discovery when the matching vertex-ai probe-model
   * properties are unset. They are package-private, so other classes in this package can refer to
   * them.
   */
  static final String VERTEX_AI_GEMINI_PROBE_MODEL = "gemini-3.1-flash-lite";
  static final String VERTEX_AI_CLAUDE_PROBE_MODEL = "claude-haiku-4-5@20251001";

  @Bean
  public ModelDiscoveryPort modelDiscoveryPort(
      Environment environment, @Qualifier("aimObjectMapper") ObjectMapper objectMapper) {
    // Defaults to false when the property is absent, so private endpoints stay disallowed unless
    // the property is set.
    Boolean allowPrivate =
        environment.getProperty(
            "modules.aim.catalog.mcp-discovery.allow-private-endpoints",
            Boolean.class,
            false);
    // The constructor arguments are positional, with the Gemini value ahead of the Claude value;
    // swapping these two getProperty calls would hand each model name to the other slot without
    // any compile error.
    return new DispatchingModelDiscovery(
        allowPrivate,
        objectMapper,
        environment.getProperty(
            "modules.aim.providers.vertex-ai.gemini-probe-model",
            VERTEX_AI_GEMINI_PROBE_MODEL),
        environment.getProperty(
            "modules.aim.providers.vertex-ai.claude-probe-model",
            VERTEX_AI_CLAUDE_PROBE_MODEL));
  }

  @Bean
  public LlmProxyProviderModelsUsage providerModelsUsagePort(LlmProxyRepository llmProxyRepository) {
    return new LlmProxyProviderModelsUsage(llmProxyRepository);
  }
}
