/*
 * Carries the full view of one A2A proxy, combining APIM API fields with optional Gamma-side data
 * and its plan list. fromApim fills the APIM fields and leaves the rest empty. Each withX call
 * then builds a new record with one component swapped, so callers chain these calls and keep the
 * returned copy. Because every copier lists all fifteen components by hand, adding a component
 * means updating the factory and each withX constructor call in component order.
 */
package com.mineza.gamma.module.aim.core.a2a.model;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Single A2A proxy detail. Immutable; evolved by sequential {@code withX} calls, each returning a
 * copy with one field replaced.
 */
public record A2aProxyDetail(
  String id,
  @Nullable String entityId,
  String name,
  A2aStatus status,
  @Nullable String apiVersion,
  @Nullable Visibility visibility,
  @Nullable Instant createdAt,
  @Nullable Instant updatedAt,
  @Nullable PrimaryOwner primaryOwner,
  @Nullable String description,
  @Nullable String contextPath,
  @Nullable String targetUrl,
  @Nullable String connectionUrl,
  @Nullable Map<String, Object> upstreamAuth,
  List<A2aProxyPlan> plans
) {
  /**
   * Two visibility values; the detail's visibility field may also be null.
   */
  public enum Visibility {
    PUBLIC,
    PRIVATE,
  }

  /** The APIM API's primary owner. */
  public record PrimaryOwner(String id, @Nullable String displayName, @Nullable String type) {}

  /**
   * Minimal factory from APIM fields; the remaining fields start null (no plans) and can be filled
   * via the {@code withX} methods.
   */
  public static A2aProxyDetail fromApim(
    String id,
    String name,
    A2aStatus status,
    @Nullable String apiVersion,
    @Nullable Visibility visibility,
    @Nullable Instant createdAt,
    @Nullable Instant updatedAt
  ) {
    // Arguments follow component order: nulls fill entityId and then primaryOwner through
    // upstreamAuth. Plans starts as an empty immutable list rather than null.
    return new A2aProxyDetail(
      id,
      null,
      name,
      status,
      apiVersion,
      visibility,
      createdAt,
      updatedAt,
      null,
      null,
      null,
      null,
      null,
      null,
      List.of()
    );
  }

  /**
   * Every other component is passed through unchanged, so the instance this is called on is never
   * modified.
   */
  public A2aProxyDetail withVisibility(@Nullable Visibility newVisibility) {
    return new A2aProxyDetail(
      id,
      entityId,
      name,
      status,
      apiVersion,
      newVisibility,
      createdAt,
      updatedAt,
      primaryOwner,
      description,
      contextPath,
      targetUrl,
      connectionUrl,
      upstreamAuth,
      plans
    );
  }

  public A2aProxyDetail withConnectionUrl(@Nullable String url) {
    return new A2aProxyDetail(
      id,
      entityId,
      name,
      status,
      apiVersion,
      visibility,
      createdAt,
      updatedAt,
      primaryOwner,
      description,
      contextPath,
      targetUrl,
      url,
      upstreamAuth,
      plans
    );
  }

  public A2aProxyDetail withPrimaryOwner(@Nullable PrimaryOwner owner) {
    return new A2aProxyDetail(
      id,
      entityId,
      name,
      status,
      apiVersion,
      visibility,
      createdAt,
      updatedAt,
      owner,
      description,
      contextPath,
      targetUrl,
      connectionUrl,
      upstreamAuth,
      plans
    );
  }

  /**
   * The given list is stored as passed, with no null check.
   */
  public A2aProxyDetail withPlans(List<A2aProxyPlan> newPlans) {
    return new A2aProxyDetail(
      id,
      entityId,
      name,
      status,
      apiVersion,
      visibility,
      createdAt,
      updatedAt,
      primaryOwner,
      description,
      contextPath,
      targetUrl,
      connectionUrl,
      upstreamAuth,
      newPlans
    );
  }
}
