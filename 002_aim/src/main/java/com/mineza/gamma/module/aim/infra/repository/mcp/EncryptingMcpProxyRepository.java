/*
 * Wraps another GammaMcpProxyRepository so that upstream-auth credentials are stored encrypted
 * while callers work with plaintext. Writes that carry credentials pass them through
 * McpUpstreamAuthEncryptor before they reach the delegate: creates, studio creates, import and
 * connection updates, rollbacks and studio specification updates. Create commands are wrapped in
 * record views that replace only the credential accessor and forward every other accessor to the
 * original. Reads that return proxy records or studio backends decrypt the upstream auth on the
 * way back, and all other calls go to the delegate untouched. The class keeps no state beyond the
 * delegate and the encryptor.
 */
package com.mineza.gamma.module.aim.infra.repository.mcp;

import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyCommand;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpProxyPlanCommand;
import com.mineza.gamma.module.aim.core.mcp.model.CreateMcpStudioCommand;
import com.mineza.gamma.module.aim.core.mcp.model.McpAmProvisionSnapshot;
import com.mineza.gamma.module.aim.core.mcp.model.McpIdentityProvider;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaFilter;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyGammaRecord;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyMode;
import com.mineza.gamma.module.aim.core.mcp.model.McpProxyRestoredIntent;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioBackend;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioBackendKind;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioRawSpecification;
import com.mineza.gamma.module.aim.core.mcp.model.McpStudioUpstreamAuthEntry;
import com.mineza.gamma.module.aim.core.mcp.model.McpUpstreamAuth;
import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowArazzoBundle;
import com.mineza.gamma.module.aim.infra.crypto.McpUpstreamAuthEncryptor;

import io.gravitee.definition.model.v4.flow.Flow;
import io.gravitee.definition.model.v4.flow.execution.FlowExecution;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Decorator of {@link GammaMcpProxyRepository} that encrypts MCP upstream-auth credentials before they are
 * written and decrypts them on the records and studio backends read back. Methods that carry no upstream auth
 * delegate unchanged.
 */
public class EncryptingMcpProxyRepository implements GammaMcpProxyRepository {

  /**
   * The repository that stores the data. This class hands it encrypted credential fields and
   * decrypts what it returns.
   */
  private final GammaMcpProxyRepository delegate;
  /**
   * encryptMap and decryptMap handle the map-shaped proxy auth, and encrypt and decrypt handle a
   * studio backend's McpUpstreamAuth.
   */
  private final McpUpstreamAuthEncryptor encryptor;

  /**
   * The class carries no component annotation, so whatever builds it must pass in both the
   * delegate and the encryptor.
   */
  public EncryptingMcpProxyRepository(
    GammaMcpProxyRepository delegate,
    McpUpstreamAuthEncryptor encryptor
  ) {
    this.delegate = delegate;
    this.encryptor = encryptor;
  }

  @Override
  public McpProxyGammaRecord save(
    CreateMcpProxyCommand command,
    String apiId,
    String environmentId,
    String organizationId,
    String userId,
    Instant now,
    @Nullable McpAmProvisionSnapshot amProvision
  ) {
    // Credentials are encrypted on the way in, and the record that comes back is decrypted. The
    // caller therefore gets plaintext auth in the result, not the stored ciphertext.
    return decryptRecord(
      delegate.save(withEncryptedAuth(command), apiId, environmentId, organizationId, userId, now, amProvision)
    );
  }

  @Override
  public McpProxyGammaRecord saveStudio(
    CreateMcpStudioCommand command,
    @Nullable String enrichedSpecJson,
    String apiId,
    String environmentId,
    String organizationId,
    String userId,
    Instant now,
    @Nullable McpAmProvisionSnapshot amProvision
  ) {
    // Only the backend credentials are encrypted here. The enriched spec JSON and the AM provision
    // snapshot pass through unchanged.
    return decryptRecord(
      delegate.saveStudio(
        withEncryptedBackends(command),
        enrichedSpecJson,
        apiId,
        environmentId,
        organizationId,
        userId,
        now,
        amProvision
      )
    );
  }

  @Override
  public Optional<McpProxyGammaRecord> findById(String id, String environmentId) {
    // Each record read goes through decryptRecord, which rebuilds the record with only
    // upstreamAuth replaced.
    return delegate.findById(id, environmentId).map(this::decryptRecord);
  }

  @Override
  public List<McpProxyGammaRecord> findByEntityId(String entityId, String environmentId) {
    // Each record in the list is decrypted on its own, and an empty list stays empty.
    return delegate.findByEntityId(entityId, environmentId).stream().map(this::decryptRecord).toList();
  }

  @Override
  public List<McpProxyGammaRecord> findByIds(Collection<String> ids, String environmentId) {
    return delegate.findByIds(ids, environmentId).stream().map(this::decryptRecord).toList();
  }

  @Override
  public List<String> findIdsByGammaFilter(
    String environmentId,
    McpProxyGammaFilter filter,
    @Nullable Set<String> accessibleIds
  ) {
    // Only ids come back, with no credentials, so no transform is needed.
    return delegate.findIdsByGammaFilter(environmentId, filter, accessibleIds);
  }

  @Override
  public void deleteById(String id, String environmentId) {
    // A delete carries no credentials and is forwarded unchanged.
    delegate.deleteById(id, environmentId);
  }

  @Override
  public void updateFromImport(
    String id,
    String name,
    @Nullable String description,
    String contextPath,
    @Nullable String serverUrl,
    @Nullable Map<String, Object> upstreamAuth,
    String environmentId
  ) {
    // The import's upstream auth may be null. It goes to encryptMap as is, and whatever encryptMap
    // returns is what the delegate receives.
    delegate.updateFromImport(
      id,
      name,
      description,
      contextPath,
      serverUrl,
      encryptor.encryptMap(upstreamAuth),
      environmentId
    );
  }

  @Override
  public boolean existsByEntityId(String entityId, String environmentId) {
    // This is an existence check only, so there is nothing to encrypt or decrypt.
    return delegate.existsByEntityId(entityId, environmentId);
  }

  @Override
  public McpProxyGammaRecord duplicate(
    String sourceApiId,
    String newApiId,
    String newEntityId,
    String newContextPath,
    String environmentId,
    String organizationId,
    String primaryOwnerUserId,
    Instant now
  ) {
    // The record the delegate returns for the new proxy is decrypted like any other read result.
    return decryptRecord(
      delegate.duplicate(
        sourceApiId,
        newApiId,
        newEntityId,
        newContextPath,
        environmentId,
        organizationId,
        primaryOwnerUserId,
        now
      )
    );
  }

  @Override
  public void updateConnection(
    String id,
    String serverUrl,
    @Nullable Map<String, Object> upstreamAuth,
    String environmentId
  ) {
    // Uses the same map encryption as the import update. The server URL is passed through as
    // given.
    delegate.updateConnection(id, serverUrl, encryptor.encryptMap(upstreamAuth), environmentId);
  }

  @Override
  public void updateFromRollback(String id, McpProxyRestoredIntent restored, String environmentId) {
    // When the restored intent has no connection it is forwarded untouched. Otherwise a new intent
    // is built that keeps the context path, entrypoint versions, server URL and endpoint versions,
    // and replaces only the upstream-auth map.
    McpProxyRestoredIntent.Connection connection = restored.connection();
    // The restored upstream-auth map is plaintext, so re-encrypt it before persisting.
    McpProxyRestoredIntent toPersist =
        connection == null
            ? restored
            : new McpProxyRestoredIntent(
                restored.contextPath(),
                restored.entrypointVersions(),
                new McpProxyRestoredIntent.Connection(
                    connection.serverUrl(), encryptor.encryptMap(connection.upstreamAuth()),
                    connection.endpointVersions()));
    delegate.updateFromRollback(id, toPersist, environmentId);
  }

  @Override
  public void updateEntrypoints(String id, String contextPath, String environmentId) {
    // Entrypoint, general, protocol-version and catalog-source updates and lookups carry no
    // credentials and are forwarded as they are.
    delegate.updateEntrypoints(id, contextPath, environmentId);
  }

  @Override
  public void updateGeneral(String id, String name, @Nullable String description, String environmentId) {
    delegate.updateGeneral(id, name, description, environmentId);
  }

  @Override
  public List<GammaMcpProxyRepository.ReferencingProxy> findReferencingCatalogItem(
    UUID itemId,
    String environmentId
  ) {
    return delegate.findReferencingCatalogItem(itemId, environmentId);
  }

  /**
   * Each backend is rebuilt with the same name, catalog source and declared reference. A null
   * upstream auth stays null and is never passed to the encryptor.
   */
  @Override
  public List<GammaMcpProxyRepository.StoredStudioBackend> findStudioBackends(
    String id,
    String environmentId
  ) {
    // The stored upstream auth is encrypted; decrypt it on this read.
    return delegate
      .findStudioBackends(id, environmentId)
      .stream()
      .map(backend -> new GammaMcpProxyRepository.StoredStudioBackend(
        backend.name(),
        backend.catalogSourceId(),
        backend.declaredRef(),
        backend.upstreamAuth() == null ? null : encryptor.decrypt(backend.upstreamAuth())
      ))
      .toList();
  }

  @Override
  public void updateStudioSpecification(
    String id,
    String enrichedSpecJson,
    List<? extends McpStudioBackend> backends,
    String environmentId,
    Instant now
  ) {
    // Uses the same per-backend encryption as a studio create, so specification updates and
    // creates store backend credentials the same way.
    delegate.updateStudioSpecification(id, enrichedSpecJson, encryptBackends(backends), environmentId, now);
  }

  @Override
  public void updateProtocolVersions(
    String id,
    Set<McpProtocolVersion> entrypointVersions,
    @Nullable Set<McpProtocolVersion> endpointVersions,
    String environmentId
  ) {
    delegate.updateProtocolVersions(id, entrypointVersions, endpointVersions, environmentId);
  }

  @Override
  public List<String> findStudioIdsUsingCatalogSource(UUID catalogSourceId, String environmentId) {
    return delegate.findStudioIdsUsingCatalogSource(catalogSourceId, environmentId);
  }

  // ───── transform helpers (ONLY auth/credential fields are touched) ─────

  private McpProxyGammaRecord decryptRecord(McpProxyGammaRecord record) {
    // Copies every record field in constructor order and swaps in the decrypted upstream-auth map.
    // If a component is added to McpProxyGammaRecord, this constructor call stops compiling until
    // the new field is copied here too.
    return new McpProxyGammaRecord(
      record.id(),
      record.entityId(),
      record.name(),
      record.description(),
      record.contextPath(),
      record.mode(),
      record.serverUrl(),
      record.protocolVersion(),
      record.supportedProtocolVersions(),
      record.endpointProtocolVersions(),
      encryptor.decryptMap(record.upstreamAuth()),
      record.environmentId(),
      record.organizationId(),
      record.createdByUserId(),
      record.createdAt(),
      record.specification(),
      record.amProvision()
    );
  }

  /**
   * A CREATE carries its upstream auth on the command, so persist it encrypted via the delegating
   * {@link CreateMcpProxyCommand} view — every non-auth accessor forwards to the wrapped command.
   */
  private CreateMcpProxyCommand withEncryptedAuth(CreateMcpProxyCommand command) {
    // The wrapped command keeps every other value, and the view's upstreamAuth() returns the
    // encrypted map instead of the original one.
    return new EncryptedProxyCommand(command, encryptor.encryptMap(command.upstreamAuth()));
  }

  /**
   * A STUDIO CREATE carries each backend's upstream auth, encrypted via the delegating
   * {@link CreateMcpStudioCommand} view.
   */
  private CreateMcpStudioCommand withEncryptedBackends(CreateMcpStudioCommand command) {
    // backends() on the view returns the encrypted copies, and every other accessor forwards to
    // the original command.
    return new EncryptedStudioCommand(command, encryptBackends(command.backends()));
  }

  /**
   * Per-backend transform shared by the create-command view and the specification update: every backend the
   * repository stores carries its upstream auth encrypted.
   */
  private List<? extends McpStudioBackend> encryptBackends(List<? extends McpStudioBackend> backends) {
    // Keeps the backends in their order. Stream.toList returns an unmodifiable list.
    return backends.stream().map(this::encryptBackend).toList();
  }

  private McpStudioBackend encryptBackend(McpStudioBackend backend) {
    // Builds a new record rather than changing the caller's backend, so the caller's object keeps
    // its plaintext auth. All other backend fields are copied unchanged, including the workflow
    // bundle and declared reference.
    return new EncryptedBackend(
      backend.name(),
      backend.catalogSourceId(),
      backend.serverUrl(),
      backend.protocolVersion(),
      encryptor.encrypt(backend.upstreamAuth()),
      backend.kind(),
      backend.workflowBundle(),
      backend.declaredRef()
    );
  }

  /**
   * A backend view identical to the wrapped one but carrying an ENCRYPTED upstream auth.
   */
  private record EncryptedBackend(
    String name,
    UUID catalogSourceId,
    String serverUrl,
    @Nullable McpProtocolVersion protocolVersion,
    @Nullable McpUpstreamAuth upstreamAuth,
    McpStudioBackendKind kind,
    @Nullable WorkflowArazzoBundle workflowBundle,
    @Nullable String declaredRef
  ) implements McpStudioBackend {}

  /**
   * Delegating {@link CreateMcpStudioCommand} view carrying ENCRYPTED backends and forwarding every other
   * accessor to the wrapped command — only the persisted backend credentials change.
   */
  private record EncryptedStudioCommand(CreateMcpStudioCommand original, List<? extends McpStudioBackend> backends)
    implements CreateMcpStudioCommand {

    /**
     * The backends component stands in for the original's backends(), and each method below
     * forwards to the original. If an abstract accessor is added to CreateMcpStudioCommand, this
     * record will not compile until that accessor is forwarded here.
     */
    @Override
    public @Nullable String id() {
      return original.id();
    }

    @Override
    public String entityId() {
      return original.entityId();
    }

    @Override
    public boolean deploy() {
      return original.deploy();
    }

    @Override
    public @Nullable FlowExecution flowExecution() {
      return original.flowExecution();
    }

    @Override
    public List<Flow> flows() {
      return original.flows();
    }

    @Override
    public String name() {
      return original.name();
    }

    @Override
    public @Nullable String description() {
      return original.description();
    }

    @Override
    public String contextPath() {
      return original.contextPath();
    }

    @Override
    public Set<McpProtocolVersion> supportedProtocolVersions() {
      return original.supportedProtocolVersions();
    }

    @Override
    public McpStudioRawSpecification specification() {
      return original.specification();
    }

    @Override
    public List<? extends CreateMcpProxyPlanCommand> plans() {
      return original.plans();
    }

    @Override
    public List<McpStudioUpstreamAuthEntry> upstreamAuth() {
      // Forwarded unchanged like every non-backend accessor.
      return original.upstreamAuth();
    }

    @Override
    public boolean fgaEnabled() {
      return original.fgaEnabled();
    }
  }

  /**
   * Delegating {@link CreateMcpProxyCommand} view carrying ENCRYPTED upstream auth and forwarding every
   * other accessor to the wrapped command — so only the persisted credential changes.
   */
  private record EncryptedProxyCommand(
    CreateMcpProxyCommand original,
    @Nullable Map<String, Object> upstreamAuth
  ) implements CreateMcpProxyCommand {

    /**
     * The upstreamAuth record component supplies the interface accessor with the encrypted map,
     * and the methods below forward everything else. If an abstract accessor is added to
     * CreateMcpProxyCommand, it must be forwarded here as well.
     */
    @Override
    public String name() {
      return original.name();
    }

    @Override
    public String entityId() {
      return original.entityId();
    }

    @Override
    public @Nullable String id() {
      return original.id();
    }

    @Override
    public @Nullable String description() {
      return original.description();
    }

    @Override
    public String contextPath() {
      return original.contextPath();
    }

    @Override
    public McpProxyMode mode() {
      return original.mode();
    }

    @Override
    public String serverUrl() {
      return original.serverUrl();
    }

    @Override
    public McpProtocolVersion protocolVersion() {
      return original.protocolVersion();
    }

    @Override
    public Set<McpProtocolVersion> entrypointProtocolVersions() {
      return original.entrypointProtocolVersions();
    }

    @Override
    public Set<McpProtocolVersion> endpointProtocolVersions() {
      return original.endpointProtocolVersions();
    }

    @Override
    public List<? extends CreateMcpProxyPlanCommand> plans() {
      return original.plans();
    }

    @Override
    public List<McpIdentityProvider> identityProviders() {
      return original.identityProviders();
    }

    @Override
    public boolean deploy() {
      return original.deploy();
    }
  }
}
