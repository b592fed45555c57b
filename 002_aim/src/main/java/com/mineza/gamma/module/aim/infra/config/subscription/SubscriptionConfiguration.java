/*
 * Wires the subscription feature. It defines three ProxyLookupPort beans, one each for LLM, MCP
 * and A2A proxies, and a composite that combines them, plus adapters over APIM services for
 * subscriptions, API keys and applications. Each proxy type gets its own bundle of get, create,
 * accept, reject and close use cases, built on that type's lookup port. Listing, export, API key
 * and status-change use cases take the composite port instead. Four beans share the
 * ProxyLookupPort type, so every injection of it in this class names one with @Qualifier.
 */
package com.mineza.gamma.module.aim.infra.config.subscription;

import com.mineza.gamma.module.aim.core.a2a.domain_service.A2aProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.llm.domain_service.LlmProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.mcp.domain_service.McpProxyLookupDomainService;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ApiKeyQueryPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ApplicationQueryPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ProxyLookupPort;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.SubscriptionApimPort;
import com.mineza.gamma.module.aim.core.subscription.use_case.A2aSubscriptionUseCases;
import com.mineza.gamma.module.aim.core.subscription.use_case.AcceptSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ChangeSubscriptionEndDateUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.CloseSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.CreateSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ExpireApiKeyUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ExportSubscriptionsUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.GetSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ListSubscriptionsUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.LlmSubscriptionUseCases;
import com.mineza.gamma.module.aim.core.subscription.use_case.McpSubscriptionUseCases;
import com.mineza.gamma.module.aim.core.subscription.use_case.PauseSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.RejectSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.RenewApiKeyUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.ResumeSubscriptionUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.RevokeApiKeyUseCase;
import com.mineza.gamma.module.aim.core.subscription.use_case.TransferSubscriptionUseCase;
import com.mineza.gamma.module.aim.infra.service_provider.subscription.A2aProxyLookupProvider;
import com.mineza.gamma.module.aim.infra.service_provider.subscription.ApiKeyQueryProvider;
import com.mineza.gamma.module.aim.infra.service_provider.subscription.ApimApplicationProvider;
import com.mineza.gamma.module.aim.infra.service_provider.subscription.ApimSubscriptionProvider;
import com.mineza.gamma.module.aim.infra.service_provider.subscription.CompositeProxyLookupProvider;
import com.mineza.gamma.module.aim.infra.service_provider.subscription.LlmProxyLookupProvider;
import com.mineza.gamma.module.aim.infra.service_provider.subscription.McpProxyLookupProvider;

import io.gravitee.apim.core.api_key.query_service.ApiKeyQueryService;
import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.rest.api.service.ApiKeyService;
import io.gravitee.rest.api.service.ApplicationService;
import io.gravitee.rest.api.service.SubscriptionService;
import io.gravitee.rest.api.service.UserService;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SubscriptionConfiguration {

  @Bean
  public ProxyLookupPort llmProxyLookupPort(LlmProxyLookupDomainService lookupService) {
    // Bean names come from the method names, and the @Qualifier strings in this class must match
    // them exactly; renaming one of these methods without updating those strings breaks injection
    // at startup.
    return new LlmProxyLookupProvider(lookupService);
  }

  @Bean
  public ProxyLookupPort mcpProxyLookupPort(McpProxyLookupDomainService lookupService) {
    return new McpProxyLookupProvider(lookupService);
  }

  @Bean
  public ProxyLookupPort a2aProxyLookupPort(A2aProxyLookupDomainService lookupService) {
    return new A2aProxyLookupProvider(lookupService);
  }

  /**
   * The composite exists so that generic use cases can work with a single port that spans all
   * three proxy types, rather than needing one bean per type.
   */
  @Bean
  public ProxyLookupPort aimProxyLookupPort(
      @Qualifier("llmProxyLookupPort") ProxyLookupPort llmProxyLookupPort,
      @Qualifier("mcpProxyLookupPort") ProxyLookupPort mcpProxyLookupPort,
      @Qualifier("a2aProxyLookupPort") ProxyLookupPort a2aProxyLookupPort) {
    // The list holds the delegates in a fixed order: LLM, then MCP, then A2A.
    return new CompositeProxyLookupProvider(
        List.of(llmProxyLookupPort, mcpProxyLookupPort, a2aProxyLookupPort));
  }

  // --- APIM-backed ports shared by every subscription use case ---

  @Bean
  public SubscriptionApimPort subscriptionApimPort(
      SubscriptionService subscriptionService,
      ApiKeyService apiKeyService,
      ApplicationService applicationService,
      UserService userService,
      PlanCrudService planCrudService) {
    // The five APIM services are passed positionally. The same ApplicationService bean is also
    // injected into applicationQueryPort below, so both adapters share it.
    return new ApimSubscriptionProvider(subscriptionService, apiKeyService, applicationService, userService, planCrudService);
  }

  @Bean
  public ApiKeyQueryPort apiKeyQueryPort(ApiKeyQueryService apiKeyQueryService) {
    // Of the use cases built in this class, only get, accept, reject and close take this API key
    // query port; create and all the generic use cases do without it.
    return new ApiKeyQueryProvider(apiKeyQueryService);
  }

  @Bean
  public ApplicationQueryPort applicationQueryPort(ApplicationService applicationService) {
    return new ApimApplicationProvider(applicationService);
  }

  // --- Shared use cases (Backend-agnostic) ---

  @Bean
  public ListSubscriptionsUseCase listSubscriptionsUseCase(
      @Qualifier("aimProxyLookupPort") ProxyLookupPort aimProxyLookupPort,
      SubscriptionApimPort subscriptionApimPort) {
    // Listing uses the composite lookup, so a single bean covers LLM, MCP and A2A proxies through
    // one port.
    return new ListSubscriptionsUseCase(aimProxyLookupPort, subscriptionApimPort);
  }

  @Bean
  public ExportSubscriptionsUseCase exportSubscriptionsUseCase(
      @Qualifier("aimProxyLookupPort") ProxyLookupPort aimProxyLookupPort,
      SubscriptionApimPort subscriptionApimPort) {
    // Export is wired exactly like listing, with the composite lookup and the APIM subscription
    // port.
    return new ExportSubscriptionsUseCase(aimProxyLookupPort, subscriptionApimPort);
  }

  // --- LLM subscription use cases ---

  @Bean
  public LlmSubscriptionUseCases llmSubscriptionUseCases(
      @Qualifier("llmProxyLookupPort") ProxyLookupPort llmProxyLookupPort,
      SubscriptionApimPort subscriptionApimPort,
      ApiKeyQueryPort apiKeyQueryPort) {
    // Every use case here is a new instance bound to the LLM lookup port, so these objects are not
    // shared with the MCP or A2A bundles even though the classes are the same.
    var getUc = new GetSubscriptionUseCase(llmProxyLookupPort, subscriptionApimPort, apiKeyQueryPort);
    // Create is the only use case in the bundle built without the API key query port.
    var createUc = new CreateSubscriptionUseCase(llmProxyLookupPort, subscriptionApimPort);
    var acceptUc = new AcceptSubscriptionUseCase(llmProxyLookupPort, subscriptionApimPort, apiKeyQueryPort);
    var rejectUc = new RejectSubscriptionUseCase(llmProxyLookupPort, subscriptionApimPort, apiKeyQueryPort);
    var closeUc = new CloseSubscriptionUseCase(llmProxyLookupPort, subscriptionApimPort, apiKeyQueryPort);
    // Only this bundle is a bean; the five use cases inside it are not registered in the context
    // on their own.
    return new LlmSubscriptionUseCases(getUc, createUc, acceptUc, rejectUc, closeUc);
  }

  // --- MCP subscription use cases ---

  @Bean
  public McpSubscriptionUseCases mcpSubscriptionUseCases(
      @Qualifier("mcpProxyLookupPort") ProxyLookupPort mcpProxyLookupPort,
      SubscriptionApimPort subscriptionApimPort,
      ApiKeyQueryPort apiKeyQueryPort) {
    // Same five use cases as the LLM bundle, each built again and bound to the MCP lookup port
    // instead.
    var getUc = new GetSubscriptionUseCase(mcpProxyLookupPort, subscriptionApimPort, apiKeyQueryPort);
    var createUc = new CreateSubscriptionUseCase(mcpProxyLookupPort, subscriptionApimPort);
    var acceptUc = new AcceptSubscriptionUseCase(mcpProxyLookupPort, subscriptionApimPort, apiKeyQueryPort);
    var rejectUc = new RejectSubscriptionUseCase(mcpProxyLookupPort, subscriptionApimPort, apiKeyQueryPort);
    var closeUc = new CloseSubscriptionUseCase(mcpProxyLookupPort, subscriptionApimPort, apiKeyQueryPort);
    return new McpSubscriptionUseCases(getUc, createUc, acceptUc, rejectUc, closeUc);
  }

  // --- A2A subscription use cases ---

  @Bean
  public A2aSubscriptionUseCases a2aSubscriptionUseCases(
      @Qualifier("a2aProxyLookupPort") ProxyLookupPort a2aProxyLookupPort,
      SubscriptionApimPort subscriptionApimPort,
      ApiKeyQueryPort apiKeyQueryPort) {
    // Same five use cases once more, each bound to the A2A lookup port, so all three bundles
    // create fifteen separate use case objects in total.
    var getUc = new GetSubscriptionUseCase(a2aProxyLookupPort, subscriptionApimPort, apiKeyQueryPort);
    var createUc = new CreateSubscriptionUseCase(a2aProxyLookupPort, subscriptionApimPort);
    var acceptUc = new AcceptSubscriptionUseCase(a2aProxyLookupPort, subscriptionApimPort, apiKeyQueryPort);
    var rejectUc = new RejectSubscriptionUseCase(a2aProxyLookupPort, subscriptionApimPort, apiKeyQueryPort);
    var closeUc = new CloseSubscriptionUseCase(a2aProxyLookupPort, subscriptionApimPort, apiKeyQueryPort);
    return new A2aSubscriptionUseCases(getUc, createUc, acceptUc, rejectUc, closeUc);
  }

  // --- API key and subscription status use cases (generic, use aimProxyLookupPort) ---

  @Bean
  public RenewApiKeyUseCase renewApiKeyUseCase(
      @Qualifier("aimProxyLookupPort") ProxyLookupPort aimProxyLookupPort,
      SubscriptionApimPort subscriptionApimPort) {
    // Renew, revoke, expire, transfer, pause, resume and change-end-date each take only the
    // composite lookup and the APIM subscription port. One bean of each is therefore shared rather
    // than one per proxy type.
    return new RenewApiKeyUseCase(aimProxyLookupPort, subscriptionApimPort);
  }

  @Bean
  public RevokeApiKeyUseCase revokeApiKeyUseCase(
      @Qualifier("aimProxyLookupPort") ProxyLookupPort aimProxyLookupPort,
      SubscriptionApimPort subscriptionApimPort) {
    // Revoke takes no ApiKeyQueryPort, unlike the per-type get, accept, reject and close use
    // cases.
    return new RevokeApiKeyUseCase(aimProxyLookupPort, subscriptionApimPort);
  }

  @Bean
  public ExpireApiKeyUseCase expireApiKeyUseCase(
      @Qualifier("aimProxyLookupPort") ProxyLookupPort aimProxyLookupPort,
      SubscriptionApimPort subscriptionApimPort) {
    // Expire is wired the same way as revoke; only the use case class differs.
    return new ExpireApiKeyUseCase(aimProxyLookupPort, subscriptionApimPort);
  }

  @Bean
  public TransferSubscriptionUseCase transferSubscriptionUseCase(
      @Qualifier("aimProxyLookupPort") ProxyLookupPort aimProxyLookupPort,
      SubscriptionApimPort subscriptionApimPort) {
    // Transfer goes through the composite lookup port, so there is no per-type transfer bean.
    return new TransferSubscriptionUseCase(aimProxyLookupPort, subscriptionApimPort);
  }

  @Bean
  public PauseSubscriptionUseCase pauseSubscriptionUseCase(
      @Qualifier("aimProxyLookupPort") ProxyLookupPort aimProxyLookupPort,
      SubscriptionApimPort subscriptionApimPort) {
    // Pause and resume below take the same two dependencies, the composite lookup and the APIM
    // subscription port.
    return new PauseSubscriptionUseCase(aimProxyLookupPort, subscriptionApimPort);
  }

  @Bean
  public ResumeSubscriptionUseCase resumeSubscriptionUseCase(
      @Qualifier("aimProxyLookupPort") ProxyLookupPort aimProxyLookupPort,
      SubscriptionApimPort subscriptionApimPort) {
    return new ResumeSubscriptionUseCase(aimProxyLookupPort, subscriptionApimPort);
  }

  @Bean
  public ChangeSubscriptionEndDateUseCase changeSubscriptionEndDateUseCase(
      @Qualifier("aimProxyLookupPort") ProxyLookupPort aimProxyLookupPort,
      SubscriptionApimPort subscriptionApimPort) {
    // End-date changes also go through the composite lookup, like the other status use cases in
    // this section.
    return new ChangeSubscriptionEndDateUseCase(aimProxyLookupPort, subscriptionApimPort);
  }
}
