package com.mineza.gamma.module.aim.core.mcp.domain_service;

import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyPlanCommand;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpStudioCommand;
import com.mineza.gamma.module.aim.core.mcp.model.DerivedMcpStudioBackend;
import com.mineza.gamma.module.aim.core.mcp.model.McpIdentityProvider;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyFlows;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioBackend;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioRawSpecification;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioUpstreamAuthEntry;
import com.mineza.gamma.module.aim.core.mcp.model.UpsertMcpProxyCommand;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.mcp.port.service_provider.ApimMcpStudioWriterPort;
import com.mineza.gamma.module.aim.core.shared.model.ValidationIssue;

import io.gravitee.apim.core.DomainService;
import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.execution.FlowExecution;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * Writes a declared studio to both sides: the APIM side and the Gamma record.
 *
 * <p>The specification is enriched once and the result is written to both sides.</p>
 */
@DomainService
@RequiredArgsConstructor
public class McpStudioReconcileDomainService {

  private final McpStudioDeclarationDomainService declaration;
  private final McpStudioSpecificationEnrichmentDomainService enrichment;
  private final McpStudioWriteDomainService studioWriter;
  private final GammaMcpProxyRepository gammaRepository;
  private final ApimMcpStudioWriterPort apimStudioWriter;

  /** Creates both sides of a declared studio. */
  public McpProxyGammaRecord create(
    UpsertMcpProxyCommand command,
    McpStudioDeclarationDomainService.Resolution resolution,
    ExecutionContext ctx,
    String userId,
    Instant now
  ) {
    // Enriched once: the same result gives both the backends and the stored specification, so the
    // two sides cannot drift apart.
    McpStudioSpecificationEnrichmentDomainService.Result enriched = enrichment.enrich(
      resolution.rawSpec(), resolution.authByServerId(), ctx.getOrganizationId(), ctx.getEnvironmentId()
    );
    // A backend whose catalog source has no declared ref is stamped with null.
    List<DerivedMcpStudioBackend> backends = stamped(enriched.backends(), resolution.refByServerId());
    DeclaredStudioCommand studioCommand = new DeclaredStudioCommand(command, backends, resolution);
    // The command's own specification() stays the raw one; the enriched specification and its
    // serialization are passed separately.
    return studioWriter.create(studioCommand, enriched.enrichedSpec(), declaration.serialize(enriched.enrichedSpec()), ctx, userId, now);
  }

  /**
   * What another declaration would change on a deployed studio, and what it cannot change safely.
   *
   * <p>Compares the declaration with a snapshot of the stored studio. Nothing is written.</p>
   */
  public StudioDiff diff(
    McpProxyGammaRecord existing,
    McpStudioDeclarationDomainService.Resolution resolution,
    McpProxyFlows storedFlows
  ) {
    // The stored backends are read from the Gamma record, so the snapshot reflects what Gamma
    // holds.
    McpStudioDeclarationDomainService.Snapshot snapshot = declaration.snapshot(
      existing, gammaRepository.findStudioBackends(existing.id(), existing.environmentId()), storedFlows
    );
    List<ValidationIssue> issues = new ArrayList<>();
    if (existing.amProvision() != null) {
      // on a studio provisioned in Access Management, tools added after creation are not registered as scopes, hence a warning
      lateTools(resolution, snapshot.tools()).forEach(tool -> issues.add(ValidationIssue.warning(
        "studio.tools [" + tool.serverRef() + "/" + tool.name() + "]: added after creation, so its name is not registered as a scope on the Access Management domain; delete the studio and declare it again to register it"
      )));
    }
    // Null when the declared FGA value equals the stored one, so applyFga only writes a real
    // change.
    Boolean fgaToSet = resolution.enableFGA() == snapshot.fgaEnabled() ? null : (Boolean) resolution.enableFGA();
    // Any difference between declaration and snapshot counts as a specification change, whatever
    // its size.
    return new StudioDiff(!declaration.same(resolution, snapshot), fgaToSet, issues);
  }

  /**
   * Writes the declared raw specification, enriched the same way as on creation, to the APIM side and to the Gamma
   * record.
   */
  public void applySpecification(
    McpProxyGammaRecord existing,
    McpStudioDeclarationDomainService.Resolution resolution,
    ExecutionContext ctx,
    String userId,
    Instant now
  ) {
    McpStudioSpecificationEnrichmentDomainService.Result enriched = enrichment.enrich(
      resolution.rawSpec(), resolution.authByServerId(), ctx.getOrganizationId(), ctx.getEnvironmentId()
    );
    List<DerivedMcpStudioBackend> backends = stamped(enriched.backends(), resolution.refByServerId());
    // The APIM side is written first; if it throws, the Gamma record is left unchanged.
    apimStudioWriter.updateSpecification(existing.id(), backends, enriched.enrichedSpec(), ctx, userId);
    gammaRepository.updateStudioSpecification(
      existing.id(), declaration.serialize(enriched.enrichedSpec()), backends, existing.environmentId(), now
    );
  }

  /**
   * Aligns the APIM-side FGA setting with the declaration.
   *
   * @return whether FGA was set on the APIM side.
   */
  public boolean applyFga(
    McpProxyGammaRecord existing,
    StudioDiff diff,
    boolean enableFGA,
    boolean apiFlowsReplaced,
    ExecutionContext ctx,
    String userId
  ) {
    // A differing declared value wins and is written once, whether or not the flows were replaced.
    if (diff.fgaToSet() != null) {
      apimStudioWriter.setFgaEnabled(existing.id(), diff.fgaToSet(), ctx, userId); // the declared value differs from the stored one
      return true;
    }
    // FGA declared off with replaced flows writes nothing.
    if (enableFGA && apiFlowsReplaced) {
      // FGA is declared and stays on, but the API flows were replaced: set it again
      apimStudioWriter.setFgaEnabled(existing.id(), true, ctx, userId);
      return true;
    }
    return false;
  }

  /** Stamps each derived backend with the declared ref of its catalog source. */
  private static List<DerivedMcpStudioBackend> stamped(List<DerivedMcpStudioBackend> backends, Map<UUID, String> refByServerId) {
    // Keeps the backends in their derived order.
    return backends
      .stream()
      .map(backend -> backend.withDeclaredRef(refByServerId.get(backend.catalogSourceId())))
      .toList();
  }

  /** The resolved tools that are not among the stored ones. */
  private static List<McpStudioDeclarationDomainService.ResolvedTool> lateTools(
    McpStudioDeclarationDomainService.Resolution resolution,
    Set<McpStudioDeclarationDomainService.ToolKey> stored
  ) {
    // A stored tool matches only on both server id and tool id: the same tool id under another
    // server counts as late.
    return resolution
      .tools()
      .stream()
      .filter(
        tool -> stored.stream().noneMatch(key -> key.serverId().equals(tool.serverId()) && key.toolId().equals(tool.toolId()))
      )
      .toList();
  }

  /**
   * What would have to change on a deployed studio for another declaration to be applied.
   *
   * @param specificationChanged whether the declaration differs from the stored studio.
   * @param fgaToSet             the value to switch FGA to, {@code null} when it already holds.
   * @param issues               warnings surfaced before anything is written.
   */
  public record StudioDiff(boolean specificationChanged, @Nullable Boolean fgaToSet, List<ValidationIssue> issues) {
    public boolean changesAnything() {
      return specificationChanged || fgaToSet != null;
    }
  }

  /*
   * The entry fields come from the declaration; the backends are the derived ones stamped with their declared refs, and
   * the specification, FGA and upstream auth come from the resolution.
   */
  private record DeclaredStudioCommand(
    UpsertMcpProxyCommand declaration,
    List<DerivedMcpStudioBackend> derived,
    McpStudioDeclarationDomainService.Resolution resolution
  ) implements CreateMcpStudioCommand {
    @Override
    public @Nullable String id() {
      return declaration.id();
    }

    @Override
    public String entityId() {
      return declaration.entityId();
    }

    @Override
    public String name() {
      return declaration.name();
    }

    @Override
    public @Nullable String description() {
      return declaration.description();
    }

    @Override
    public String contextPath() {
      return declaration.contextPath();
    }

    @Override
    public List<? extends McpStudioBackend> backends() {
      return derived;
    }

    @Override
    public McpStudioRawSpecification specification() {
      // The raw specification, not the enriched one.
      return resolution.rawSpec();
    }

    @Override
    public List<? extends CreateMcpProxyPlanCommand> plans() {
      return declaration.plans();
    }

    @Override
    public boolean fgaEnabled() {
      return resolution.enableFGA();
    }

    @Override
    public List<McpStudioUpstreamAuthEntry> upstreamAuth() {
      // One entry per server id, in the map's iteration order.
      return resolution.authByServerId().entrySet().stream().map(e -> new McpStudioUpstreamAuthEntry(e.getKey(), e.getValue())).toList();
    }

    @Override
    public List<McpIdentityProvider> identityProviders() {
      return declaration.identityProviders();
    }

    // a declared studio is created without being deployed
    @Override
    public boolean deploy() {
      // Always false, whatever the declaration holds.
      return false;
    }

    @Override
    public @Nullable FlowExecution flowExecution() {
      return declaration.flowExecution();
    }

    @Override
    public List<Flow> flows() {
      return declaration.flows();
    }
  }
}
