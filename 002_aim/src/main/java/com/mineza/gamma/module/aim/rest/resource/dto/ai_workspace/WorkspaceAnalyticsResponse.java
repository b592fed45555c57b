package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceAnalytics;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceAssetAnalytics;
import com.mineza.gamma.module.aim.core.ai_workspace.model.WorkspaceAssetFailure;

import io.gravitee.definition.model.v4.analytics.Analytics;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * JSON rendering of a workspace's analytics view. {@code analytics} is the effective shared config.
 * {@code outOfStepApiIds} lists the divergent assets, with a ready {@code divergent} boolean for convenience.
 * {@code needsDeploy} tells the front-end the APIs should be deployed. {@code assets} gives the per-asset detail and
 * {@code failures} the per-asset failures.
 */
public record WorkspaceAnalyticsResponse(
  @Nullable Analytics analytics,
  boolean divergent,
  boolean needsDeploy,
  List<String> outOfStepApiIds,
  List<Asset> assets,
  List<Failure> failures) {

  /**
   * A per-asset failure. apiName may be null, while code and reason are always set.
   */
  public record Failure(String apiId, @Nullable String apiName, String code, String reason) {

    static Failure from(WorkspaceAssetFailure failure) {
      return new Failure(failure.apiId(), failure.apiName(), failure.code(), failure.reason());
    }
  }

  /**
   * Per-asset detail. otherProductIds lists the other products the asset appears in.
   */
  public record Asset(String apiId, @Nullable String apiName, boolean governed, List<String> otherProductIds) {

    static Asset from(WorkspaceAssetAnalytics asset) {
      return new Asset(asset.apiId(), asset.apiName(), asset.governed(), asset.otherProductIds());
    }
  }

  /**
   * divergent is derived here, not read from the core. It is true exactly when at least one asset
   * is out of step.
   */
  public static WorkspaceAnalyticsResponse from(WorkspaceAnalytics analytics) {
    // Keeps only the ids of out-of-step assets. Two such assets give their two ids and divergent
    // true. None gives an empty list and false.
    List<String> outOfStepApiIds = analytics.outOfStep().stream().map(WorkspaceAssetAnalytics::apiId).toList();
    return new WorkspaceAnalyticsResponse(
      analytics.effective(),
      !outOfStepApiIds.isEmpty(),
      analytics.needsDeploy(),
      outOfStepApiIds,
      analytics.assets().stream().map(Asset::from).toList(),
      analytics.failures().stream().map(Failure::from).toList()
    );
  }
}
