/*
 * Checks whether a trimmed workspace name can be used and reports the outcome as a verification,
 * not an exception. The name must first yield an entity id and a context path. It must then not
 * name another API Product. Only when the name decides the proxy identity are the proxy id, the
 * context path's own availability and claims by other workspaces also checked. The first failed
 * check sets the refusal. requireAvailable runs the same checks and turns any refusal into an
 * exception.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.domain_service;

import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNameNotAvailableException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.AiWorkspaceNameTakenException;
import com.mineza.gamma.module.aim.core.ai_workspace.exception.AmbiguousDefaultProxyException;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspace;
import com.mineza.gamma.module.aim.core.ai_workspace.model.AiWorkspaceNameVerification;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceApimReaderPort;
import com.mineza.gamma.module.aim.core.ai_workspace.port.service_provider.AiWorkspaceNameVerifierPort;
import com.mineza.gamma.module.aim.core.shared.exception.InvalidProxyNameException;

import io.gravitee.apim.core.DomainService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@DomainService
@RequiredArgsConstructor
public class AiWorkspaceNameValidationDomainService {

  private final AiWorkspaceNameVerifierPort verifier;
  private final AiWorkspaceApimReaderPort reader;

  public AiWorkspaceNameVerification verify(
      String workspaceName, ExecutionContext ctx, @Nullable AiWorkspace current) {
    // The trimmed name feeds every derivation and is what the verification reports, so " a " and
    // "a" get the same id and path.
    var name = workspaceName.trim();
    String entityId;
    try {
      // A name that yields no identifier is refused at once, with null context path and entity id,
      // because nothing further can be derived.
      entityId = verifier.entityIdFor(name);
    } catch (InvalidProxyNameException e) {
      return AiWorkspaceNameVerification.unavailable(
          name, null, null, AiWorkspaceNameVerification.Refusal.NO_IDENTIFIER, e.getMessage());
    }
    var contextPath = verifier.contextPathFor(name);

    // Workspace name taken by another API Product.
    var selfId = current == null ? null : current.id();
    var conflictingProduct =
        verifier.findApiProductIdByName(name, ctx).filter(id -> !id.equals(selfId));
    if (conflictingProduct.isPresent()) {
      return AiWorkspaceNameVerification.taken(
          name,
          contextPath,
          entityId,
          AiWorkspaceNameVerification.Refusal.NAME_TAKEN,
          conflictingProduct.get(),
          "An AI Workspace named \"" + name + "\" already exists in this environment.");
    }

    // Proxy id and context path are only checked when this name decides the proxy identity.
    if (decidesProxyIdentity(contextPath, ctx, current)) {
      if (verifier.isEntityIdTaken(entityId, ctx)) {
        return AiWorkspaceNameVerification.taken(
            name,
            contextPath,
            entityId,
            AiWorkspaceNameVerification.Refusal.PROXY_ID_TAKEN,
            entityId,
            "A proxy already uses the id \"" + entityId + "\".");
      }
      var pathProblem = verifier.contextPathUnavailableReason(contextPath, ctx);
      if (pathProblem.isPresent()) {
        return AiWorkspaceNameVerification.unavailable(
            name,
            contextPath,
            entityId,
            AiWorkspaceNameVerification.Refusal.CONTEXT_PATH_REFUSED,
            pathProblem.get());
      }
      // selfId is passed so that the workspace being edited never counts as claiming its own path.
      if (isClaimedByAnotherWorkspace(contextPath, selfId, ctx)) {
        return AiWorkspaceNameVerification.claimed(
            name,
            contextPath,
            entityId,
            "The context path \"" + contextPath + "\" is already reserved by another AI Workspace.");
      }
    }
    return AiWorkspaceNameVerification.available(name, contextPath, entityId);
  }

  // A missing current workspace is a creation, which always decides the proxy identity. An
  // existing workspace only decides it when its current name does not derive this context path
  // and it runs behind no proxy yet.
  private boolean decidesProxyIdentity(
      String contextPath, ExecutionContext ctx, @Nullable AiWorkspace current) {
    if (current == null) {
      return true;
    }
    // derivesPath runs first, so when the current name already yields this path the proxy lookup
    // is skipped and the result is false.
    return !derivesPath(current.name(), contextPath) && !hasProxy(current.id(), ctx);
  }

  // Another workspace reserves the context path when its name derives to it and it has no proxy
  // yet.
  private boolean isClaimedByAnotherWorkspace(
      String contextPath, @Nullable String selfId, ExecutionContext ctx) {
    // Every workspace in the environment is loaded; the proxy lookup only runs for those that pass
    // both filters.
    return reader.findAllWorkspaces(ctx).stream()
        .filter(workspace -> !workspace.id().equals(selfId))
        .filter(workspace -> derivesPath(workspace.name(), contextPath))
        .anyMatch(workspace -> !hasProxy(workspace.id(), ctx));
  }

  /**
   * The entity id is derived only to test that the name has an identifier. A name without one
   * derives no path and returns false, so it cannot match or claim anything.
   */
  private boolean derivesPath(String workspaceName, String contextPath) {
    try {
      verifier.entityIdFor(workspaceName);
    } catch (InvalidProxyNameException noSlug) {
      return false;
    }
    return verifier.contextPathFor(workspaceName).equals(contextPath);
  }

  private boolean hasProxy(String workspaceId, ExecutionContext ctx) {
    try {
      return reader.findDefaultLlmProxyId(ctx, workspaceId).isPresent();
    } catch (AmbiguousDefaultProxyException ambiguous) {
      // Several default proxies still mean the workspace has a proxy, so it must not be mistaken
      // for one without.
      return true;
    }
  }

  /**
   * Same checks as verify, but it returns only when the name is available and otherwise throws.
   */
  public void requireAvailable(
      String workspaceName, ExecutionContext ctx, @Nullable AiWorkspace current) {
    var verification = verify(workspaceName, ctx, current);
    if (verification.available()) {
      return;
    }
    // These refusals mean something else already holds the name, id or path, so the exception
    // carries that holder's id. Any other refusal, such as NO_IDENTIFIER or CONTEXT_PATH_REFUSED,
    // is reported against the name instead.
    if (verification.refusal() == AiWorkspaceNameVerification.Refusal.NAME_TAKEN
        || verification.refusal() == AiWorkspaceNameVerification.Refusal.PROXY_ID_TAKEN
        || verification.refusal() == AiWorkspaceNameVerification.Refusal.CONTEXT_PATH_CLAIMED) {
      throw new AiWorkspaceNameTakenException(
          verification.holderId(), verification.unavailableReason());
    }
    throw new AiWorkspaceNameNotAvailableException(
        verification.name(), verification.unavailableReason());
  }
}
