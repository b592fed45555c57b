package com.mineza.gamma.module.aim.core.deployable.port.service_provider;

import com.mineza.gamma.module.aim.core.deployable.model.AuditEntry;
import com.mineza.gamma.module.aim.core.deployable.model.AuditLogQuery;
import com.mineza.gamma.module.aim.core.deployable.model.AuditedUser;
import com.mineza.gamma.module.aim.core.deployable.model.CorsConfiguration;
import com.mineza.gamma.module.aim.core.deployable.model.CreateDeployableGenericNotificationCommand;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableAnalytics;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableGeneral;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableGenericNotification;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableKind;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableNotificationMetadata;
import com.mineza.gamma.module.aim.core.deployable.model.DeployablePicture;
import com.mineza.gamma.module.aim.core.deployable.model.DeployablePortalNotification;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableProperty;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableResource;
import com.mineza.gamma.module.aim.core.deployable.model.DeployableSubscriptionSettings;
import com.mineza.gamma.module.aim.core.deployable.model.FailoverConfiguration;
import com.mineza.gamma.module.aim.core.deployable.model.PortalNotificationUpdateResult;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableCorsCommand;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableFailoverCommand;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableGeneralCommand;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployablePortalNotificationCommand;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployablePropertiesCommand;
import com.mineza.gamma.module.aim.core.deployable.model.UpdateDeployableResourcesCommand;
import com.mineza.gamma.module.aim.core.identity.model.Page;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * APIM adapter for the deployable domain. The APIM {@link ExecutionContext} is passed per call.
 *
 * <p>Covers general fields, picture and background, groups, properties, analytics, CORS, failover,
 * subscription settings, resources, notifications, lifecycle actions and the audit log.
 */
public interface ApimDeployablePort {

  /** The deployable's general settings. */
  DeployableGeneral getGeneral(String apiId, ExecutionContext e, String userId);

  /**
   * The kind of a deployable, or {@code empty} when {@code apiId} resolves to no deployable.
   */
  Optional<DeployableKind> kindOf(String apiId, ExecutionContext e);

  /** Updates the general settings and returns the refreshed {@link DeployableGeneral}. */
  DeployableGeneral updateGeneral(
      String apiId, UpdateDeployableGeneralCommand command, ExecutionContext e, String userId);

  /** The deployable's picture, or {@code null} when there is none. */
  @Nullable DeployablePicture getPicture(String apiId, ExecutionContext e);

  /** Sets ({@code pictureUrl} present) or removes ({@code pictureUrl} null) the picture. */
  void updatePicture(String apiId, @Nullable String pictureUrl, ExecutionContext e, String userId);

  /** The deployable's background image, or {@code null} when there is none. */
  @Nullable DeployablePicture getBackground(String apiId, ExecutionContext e);

  /** Sets ({@code backgroundUrl} present) or removes (null) the background. */
  void updateBackground(String apiId, @Nullable String backgroundUrl, ExecutionContext e,
      String userId);

  /** Replaces the API's group assignments and returns the refreshed {@link DeployableGeneral}. */
  DeployableGeneral updateGroups(
      String apiId, Set<String> groupIds, ExecutionContext e, String userId);

  /** Custom properties. */
  List<DeployableProperty> getProperties(String apiId, ExecutionContext e, String userId);

  /** Updates the properties and returns the refreshed list. */
  List<DeployableProperty> updateProperties(
      String apiId, UpdateDeployablePropertiesCommand command, ExecutionContext e, String userId);

  /** Analytics settings. */
  DeployableAnalytics getAnalytics(String apiId, ExecutionContext e, String userId);

  /** Updates the analytics and returns the refreshed {@link DeployableAnalytics}. */
  DeployableAnalytics updateAnalytics(
      String apiId, DeployableAnalytics analytics, ExecutionContext e, String userId);

  /** CORS configuration. */
  CorsConfiguration getCors(String apiId, ExecutionContext e, String userId);

  /** Updates the CORS configuration and returns the refreshed {@link CorsConfiguration}. */
  CorsConfiguration updateCors(
      String apiId, UpdateDeployableCorsCommand command, ExecutionContext e, String userId);

  /** Failover configuration. */
  FailoverConfiguration getFailover(String apiId, ExecutionContext e, String userId);

  /** Updates the failover configuration and returns the refreshed {@link FailoverConfiguration}. */
  FailoverConfiguration updateFailover(
      String apiId, UpdateDeployableFailoverCommand command, ExecutionContext e, String userId);

  /** Subscription settings. */
  DeployableSubscriptionSettings getSubscriptionSettings(String apiId, ExecutionContext e);

  /**
   * Updates the subscription settings and returns the refreshed {@link DeployableSubscriptionSettings}.
   */
  DeployableSubscriptionSettings updateSubscriptionSettings(
      String apiId, DeployableSubscriptionSettings settings, ExecutionContext e, String userId);

  /** Declared resources. */
  List<DeployableResource> getResources(String apiId, ExecutionContext e, String userId);

  /** Updates the resources and returns the refreshed list. */
  List<DeployableResource> updateResources(
      String apiId, UpdateDeployableResourcesCommand command, ExecutionContext e, String userId);

  /** Portal-subscriber notification (read side of {@link #updatePortalNotification}). */
  DeployablePortalNotification getPortalNotification(String apiId, ExecutionContext e, String userId);

  /** Generic notifications. */
  List<DeployableGenericNotification> getGenericNotifications(String apiId);

  /** Reads the notification-settings metadata of the deployable. */
  DeployableNotificationMetadata getNotificationMetadata(
      String apiId, ExecutionContext e, String userId);

  /**
   * Updates the portal-subscriber notification and returns the {@link
   * PortalNotificationUpdateResult}.
   */
  PortalNotificationUpdateResult updatePortalNotification(
      String apiId, UpdateDeployablePortalNotificationCommand command, ExecutionContext e, String userId);

  /**
   * Creates or updates a generic notification and returns the resulting {@link
   * DeployableGenericNotification}.
   */
  DeployableGenericNotification createOrUpdateGenericNotification(
      String apiId,
      CreateDeployableGenericNotificationCommand command,
      ExecutionContext e);

  /** Removes a generic notification. */
  void deleteGenericNotification(String apiId, String notificationId, ExecutionContext e);

  /** Deletes the deployable. */
  void delete(String apiId, ExecutionContext e, String userId);

  /** Deploys the deployable with an optional {@code comment}. */
  DeployableGeneral deploy(String apiId, @Nullable String comment, ExecutionContext e, String userId);

  /** Rolls back to a previous version; returns the restored {@link DeployableGeneral}. */
  DeployableGeneral rollback(String apiId, String eventId, ExecutionContext e, AuditedUser user);

  /**
   * Whether rolling back to the event {@code eventId} would restore endpoint groups other than the
   * current ones.
   */
  boolean rollbackRestoresOtherEndpointGroups(String apiId, String eventId, ExecutionContext e);

  /** Starts the deployable. */
  DeployableGeneral start(String apiId, ExecutionContext e, String userId);

  /** Stops the deployable. */
  DeployableGeneral stop(String apiId, ExecutionContext e, String userId);

  /** Reads a page of the deployable's audit log. */
  Page<AuditEntry> searchAuditLog(String apiId, AuditLogQuery q, ExecutionContext e, String userId);

  /** The audit event type names available for filtering the audit log. */
  List<String> listAuditEventTypes();
}
