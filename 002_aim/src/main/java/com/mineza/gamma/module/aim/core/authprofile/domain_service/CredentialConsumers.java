package com.mineza.gamma.module.aim.core.authprofile.domain_service;

import com.mineza.gamma.module.aim.core.authprofile.model.ConsumerFamily;
import com.mineza.gamma.module.aim.core.authprofile.model.CredentialUsage;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.provider.model.Provider;
import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;
import com.mineza.gamma.module.aim.core.workflow.port.repository.WorkflowToolRepository;

import io.gravitee.apim.core.DomainService;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The families of consumers that use stored credentials, and what using each one means.
 *
 * <p>Three questions are answered over the same list of families: what uses a credential, which
 * gateway APIs it must be granted on, and which family still references it before a delete:
 *
 * <ul>
 *   <li>WorkflowTool — its credential is snapshotted; it reports the MCP proxies that publish it.
 *   <li>Provider — used live; its gateway APIs are those of the LLM proxies built on it.
 * </ul>
 *
 * The order of {@link #families} is the order in which a delete reports a referencing family.
 */
@DomainService
public class CredentialConsumers implements CredentialGatewayApis {

  /**
   * What a {@link Family}'s per-credential lookup returns: just enough to name and display the
   * consumer.
   */
  public record ConsumerRef(UUID id, String name, List<CredentialUsage.PublishedIn> publishedIn) {}

  /** One consumer family's per-credential lookup. */
  @FunctionalInterface
  public interface UsageLookup {
    /** Every consumer in this family that references the given credential, projected for display. */
    List<ConsumerRef> findByAuthProfileId(String environmentId, UUID authProfileId);
  }

  /** The gateway APIs a family grants a stored credential to. */
  @FunctionalInterface
  public interface GatewayApiLookup {
    /** The API ids the credential must be granted on. */
    Set<String> apiIdsUsing(String environmentId, UUID authProfileId);

    /** A consumer family whose references never reach the gateway has no API set to offer. */
    static GatewayApiLookup none() {
      // Returns an empty set, so this family adds nothing to the union in apiIdsAcross.
      return (environmentId, authProfileId) -> Set.of();
    }
  }

  /** One family's delete reference check. */
  @FunctionalInterface
  public interface ReferenceCheck {
    /** Whether any consumer in this family references the given credential. */
    boolean existsByAuthProfileId(String environmentId, UUID authProfileId);
  }

  /** One consumer family, with its lookups. */
  public record Family(ConsumerFamily family, boolean credentialIsSnapshotted, ReferenceCheck references, UsageLookup usages, GatewayApiLookup gatewayApis) {
    /** The name the family is reported under. */
    public String label() {
      return family.label();
    }
  }

  /**
   * Kept as fields because workflowToolUsages and studiosPublishing are instance methods. The
   * other repositories are captured by lambdas built in the constructor.
   */
  private final WorkflowToolRepository workflowToolRepository;
  private final GammaMcpProxyRepository mcpProxyRepository;
  /** The consumer families; every answer below folds over this list. */
  private final List<Family> families;

  /**
   * The family list is built once, and List.of makes it immutable.
   */
  public CredentialConsumers(
    WorkflowToolRepository workflowToolRepository,
    ProviderRepository providerRepository,
    GammaMcpProxyRepository mcpProxyRepository,
    LlmProxyRepository llmProxyRepository
  ) {
    this.workflowToolRepository = workflowToolRepository;
    this.mcpProxyRepository = mcpProxyRepository;
    // Order matters. anyReferencing returns the first match, so a credential used by both a
    // workflow tool and a provider is reported as WORKFLOW_TOOL.
    this.families =
      List.of(
        new Family(
          ConsumerFamily.WORKFLOW_TOOL,
          true,
          workflowToolRepository::existsByAuthProfileId,
          this::workflowToolUsages,
          GatewayApiLookup.none()
        ),
        new Family(
          ConsumerFamily.PROVIDER,
          false,
          providerRepository::existsByAuthProfileId,
          providerUsages(providerRepository),
          llmProxyApis(providerRepository, llmProxyRepository)
        )
      );
  }

  /**
   * Workflow tools using the credential, each with the MCP proxies that publish it.
   */
  private List<ConsumerRef> workflowToolUsages(String environmentId, UUID authProfileId) {
    // A tool with no published MCP tool id gets an empty publishedIn list, and no proxy lookup is
    // made for it.
    return workflowToolRepository
      .findByAuthProfileId(environmentId, authProfileId)
      .stream()
      .map(tool ->
        new ConsumerRef(
          tool.id(),
          tool.name(),
          tool.publishedMcpToolId() == null ? List.of() : studiosPublishing(tool.publishedMcpToolId(), environmentId)
        )
      )
      .toList();
  }

  /** The MCP proxies that reference a published tool. */
  private List<CredentialUsage.PublishedIn> studiosPublishing(UUID publishedMcpToolId, String environmentId) {
    // The arguments here take the catalog item first and the environment second, the reverse of
    // the other lookups in this class.
    return mcpProxyRepository
      .findReferencingCatalogItem(publishedMcpToolId, environmentId)
      .stream()
      .map(proxy -> new CredentialUsage.PublishedIn(proxy.id(), proxy.name(), proxy.updatedAt()))
      .toList();
  }

  /**
   * Providers always report an empty publishedIn list.
   */
  private static UsageLookup providerUsages(ProviderRepository providerRepository) {
    return (environmentId, authProfileId) ->
      providerRepository
        .findByAuthProfileId(environmentId, authProfileId)
        .stream()
        .map(p -> new ConsumerRef(p.id(), p.name(), List.of()))
        .toList();
  }

  /** Projects every family's entry to {@link CredentialUsage}; total over {@link #families}. */
  public List<CredentialUsage> usages(String environmentId, UUID authProfileId) {
    // Results follow family order, then each lookup's own order. The result is empty when nothing
    // uses the credential.
    return families
      .stream()
      .flatMap(family ->
        family
          .usages()
          .findByAuthProfileId(environmentId, authProfileId)
          .stream()
          .map(ref ->
            new CredentialUsage(family.label(), ref.id(), ref.name(), family.credentialIsSnapshotted(), ref.publishedIn())
          )
      )
      .toList();
  }

  /** Total over {@link #families}, exactly as {@link #usages} and {@link #anyReferencing} are. */
  @Override
  public Set<String> apiIdsUsing(String environmentId, UUID credentialId) {
    return apiIdsAcross(families, environmentId, credentialId);
  }

  /** The union of the gateway API ids of the given families. */
  static Set<String> apiIdsAcross(List<Family> families, String environmentId, UUID credentialId) {
    // An API reached through two families appears once. The set is unmodifiable and its iteration
    // order is unspecified.
    return families.stream().flatMap(family -> family.gatewayApis().apiIdsUsing(environmentId, credentialId).stream()).collect(Collectors.toUnmodifiableSet());
  }

  /**
   * The first family still referencing the credential, in the order of {@link #families}.
   */
  public Optional<Family> anyReferencing(String environmentId, UUID authProfileId) {
    // Stops at the first match, so families after it are not queried.
    return families.stream().filter(family -> family.references().existsByAuthProfileId(environmentId, authProfileId)).findFirst();
  }

  /**
   * The LLM proxies built on the providers that use the credential.
   */
  private static GatewayApiLookup llmProxyApis(ProviderRepository providerRepository, LlmProxyRepository llmProxyRepository) {
    // Makes two queries: first the providers using the credential, then the LLM proxies built on
    // those providers.
    return (environmentId, authProfileId) -> {
      var providerIds = providerRepository.findByAuthProfileId(environmentId, authProfileId).stream().map(Provider::id).toList();
      // The proxy query is skipped when no provider uses the credential, so findIdsByProviderIds
      // never receives an empty list.
      return providerIds.isEmpty() ? Set.of() : llmProxyRepository.findIdsByProviderIds(providerIds, environmentId);
    };
  }
}
