/*
 * Immutable backend description assembled for a studio, where every shorter constructor and every
 * with-method ends in the canonical constructor, so one normalization rule covers all construction
 * paths. Shorter constructors fill the trailing components with null. The compact constructor
 * turns a null or empty protocolVersions into a set derived from protocolVersion. Each with-method
 * copies every component and replaces one, so instances never change in place and the
 * normalization runs again on each copy.
 */
package com.mineza.gamma.module.aim.core.mcp.model;

import com.mineza.common.mcp.spec.McpProtocolVersion;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowArazzoBundle;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Resolver-built backend for the Gamma Studio AIM flow.
 *
 * <ul>
 *   <li>{@link #name} — backend name.</li>
 *   <li>{@link #catalogSourceId} — the originating catalog source id.</li>
 *   <li>{@link #serverUrl} — resolved upstream URL.</li>
 *   <li>{@link #protocolVersion} — MCP protocol version the upstream
 *       speaks, or null.</li>
 *   <li>{@link #upstreamAuth} — upstream credentials, or null.</li>
 *   <li>{@link #declaredRef} — optional per-backend opaque reference.</li>
 *   <li>{@link #protocolVersions} — supported protocol versions; defaults to
 *       {@link #protocolVersion} alone when empty.</li>
 * </ul>
 */
public record DerivedMcpStudioBackend(
 String name,
 UUID catalogSourceId,
 String serverUrl,
 @Nullable McpProtocolVersion protocolVersion,
 @Nullable McpUpstreamAuth upstreamAuth,
 McpStudioBackendKind kind,
 @Nullable WorkflowArazzoBundle workflowBundle,
 @Nullable String declaredRef,
 Set<McpProtocolVersion> protocolVersions,
 @Nullable Map<String, Object> sharedConfiguration) implements McpStudioBackend {

 public DerivedMcpStudioBackend {
  // Keeps protocolVersions non-null. For example, protocolVersion V_2025_06_18 with an empty set
  // becomes {V_2025_06_18}. A null protocolVersion yields an empty set rather than a set holding
  // null, which Set.of would reject with an exception.
  if (protocolVersions == null || protocolVersions.isEmpty()) {
   protocolVersions = protocolVersion == null ? Set.of() : Set.of(protocolVersion);
  }
 }

 /**
  * Leaves sharedConfiguration null; the other nine components pass through unchanged.
  */
 public DerivedMcpStudioBackend(
                                 String name,
                                 UUID catalogSourceId,
                                 String serverUrl,
                                 @Nullable McpProtocolVersion protocolVersion,
                                 @Nullable McpUpstreamAuth upstreamAuth,
                                 McpStudioBackendKind kind,
                                 @Nullable WorkflowArazzoBundle workflowBundle,
                                 @Nullable String declaredRef,
                                 Set<McpProtocolVersion> protocolVersions) {
  this(name, catalogSourceId, serverUrl, protocolVersion, upstreamAuth, kind, workflowBundle, declaredRef, protocolVersions, null);
 }

 /**
  * Passes null protocolVersions, so the compact constructor derives the set from protocolVersion
  * alone.
  */
 public DerivedMcpStudioBackend(
                                 String name,
                                 UUID catalogSourceId,
                                 String serverUrl,
                                 @Nullable McpProtocolVersion protocolVersion,
                                 @Nullable McpUpstreamAuth upstreamAuth,
                                 McpStudioBackendKind kind,
                                 @Nullable WorkflowArazzoBundle workflowBundle,
                                 @Nullable String declaredRef) {
  this(name, catalogSourceId, serverUrl, protocolVersion, upstreamAuth, kind, workflowBundle, declaredRef, null);
 }

 /**
  * Sets workflowBundle and declaredRef to null and goes through the eight-argument constructor, so
  * protocolVersions is also derived from protocolVersion.
  */
 public DerivedMcpStudioBackend(
                                 String name,
                                 UUID catalogSourceId,
                                 String serverUrl,
                                 @Nullable McpProtocolVersion protocolVersion,
                                 @Nullable McpUpstreamAuth upstreamAuth,
                                 McpStudioBackendKind kind) {
  this(name, catalogSourceId, serverUrl, protocolVersion, upstreamAuth, kind, null, null);
 }

 /**
  * Only declaredRef is nulled here; protocolVersions is still derived through the eight-argument
  * constructor.
  */
 public DerivedMcpStudioBackend(
                                 String name,
                                 UUID catalogSourceId,
                                 String serverUrl,
                                 @Nullable McpProtocolVersion protocolVersion,
                                 @Nullable McpUpstreamAuth upstreamAuth,
                                 McpStudioBackendKind kind,
                                 @Nullable WorkflowArazzoBundle workflowBundle) {
  this(name, catalogSourceId, serverUrl, protocolVersion, upstreamAuth, kind, workflowBundle, null);
 }

 public DerivedMcpStudioBackend withDeclaredRef(@Nullable String declaredRef) {
  return new DerivedMcpStudioBackend(
   name, catalogSourceId, serverUrl, protocolVersion, upstreamAuth, kind, workflowBundle, declaredRef, protocolVersions,
   sharedConfiguration);
 }

 /**
  * versions must not be null, since isEmpty is called on it. A non-empty set also moves
  * protocolVersion to the value McpProtocolVersionPolicy.highest returns for that set. An empty
  * set keeps protocolVersion, and the compact constructor then rebuilds protocolVersions as that
  * single version, so passing an empty set resets the set rather than clearing it.
  */
 public DerivedMcpStudioBackend withProtocolVersions(Set<McpProtocolVersion> versions) {
  return new DerivedMcpStudioBackend(
   name, catalogSourceId, serverUrl, versions.isEmpty() ? protocolVersion : McpProtocolVersionPolicy.highest(versions), upstreamAuth, kind,
   workflowBundle, declaredRef, versions, sharedConfiguration);
 }

 /**
  * Replaces only the credentials; passing null removes them from the copy.
  */
 public DerivedMcpStudioBackend withUpstreamAuth(@Nullable McpUpstreamAuth auth) {
  return new DerivedMcpStudioBackend(
   name, catalogSourceId, serverUrl, protocolVersion, auth, kind, workflowBundle, declaredRef, protocolVersions,
   sharedConfiguration);
 }

 /**
  * Stores the given map as the shared configuration without copying it; null clears it.
  */
 public DerivedMcpStudioBackend withSharedConfiguration(@Nullable Map<String, Object> settings) {
  return new DerivedMcpStudioBackend(
   name, catalogSourceId, serverUrl, protocolVersion, upstreamAuth, kind, workflowBundle, declaredRef, protocolVersions,
   settings);
 }
}
