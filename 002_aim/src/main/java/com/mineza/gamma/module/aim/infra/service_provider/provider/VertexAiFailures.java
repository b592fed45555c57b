package com.mineza.gamma.module.aim.infra.service_provider.provider;

import com.mineza.gamma.module.aim.core.provider.exception.ProviderCredentialPermissionDeniedException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderCredentialRejectedException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderModelUnavailableException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderProjectNotFoundException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderPublisherUnavailableException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderRegionUnavailableException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderServiceAccountMalformedException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderServiceDisabledException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderServiceThrottledException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderServiceUnreachableException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderTokenEndpointNotAllowedException;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/// Decodes the failures of Gemini Enterprise Agent Platform (Vertex AI) into actionable messages.
final class VertexAiFailures implements TransportFailures {

  /// Failures decoded for a Gemini Enterprise Agent Platform transport.
  static TransportFailures transport(ProviderConnection.VertexAi connection) {
    return new VertexAiFailures(connection.region());
  }

  /// Failures decoded for the token endpoint, whose host never names a region.
  static final TransportFailures TOKEN_ENDPOINT = new VertexAiFailures(null);

  /// How many models a fan-out names before it summarises the rest.
  static final int NAMED_MODELS = 10;

  /// The region the transport was configured for, absent on the token endpoint.
  private final @Nullable String region;

  private VertexAiFailures(@Nullable String region) {
    this.region = region;
  }

  @Override
  public RuntimeException unreachable(String serviceType, Cause cause, @Nullable Throwable error) {
    // A switch expression over every cause with no default, so a new cause needs a reason here
    // before this compiles.
    var reason = switch (cause) {
      case CONNECTION_FAILED -> "the connection to Google failed";
      case INTERRUPTED -> "the call to Google was interrupted";
      case TOO_LARGE -> "Google's answer was too large to read";
    };
    return unreachable(reason, error);
  }

  @Override
  public RuntimeException unresolvable() {
    // Only the token endpoint has no region, so its unresolved host is reported as unreachable. On
    // a regional transport the host is built from the region, so a name that does not resolve is
    // reported as a region that does not serve the platform.
    if (region == null) {
      return unreachable("Google's host could not be resolved", null);
    }
    return regionUnavailable(region);
  }

  /// The rejection of an API key.
  static ProviderCredentialRejectedException rejectedApiKey() {
    return ProviderCredentialRejectedException.because(
      "Google rejected the API key. Check that it is current, not revoked, and allowed to call the Vertex AI API."
    );
  }

  /// The rejection returned while exchanging a service account key.
  static ProviderCredentialRejectedException rejectedServiceAccountKey() {
    return ProviderCredentialRejectedException.because(
      "Google rejected the service account key. Check that the key has not been deleted or disabled, and that the service account still exists."
    );
  }

  /// Google rejecting the service account's access token.
  static ProviderCredentialRejectedException rejectedAccessToken() {
    return ProviderCredentialRejectedException.because(
      "Google rejected the service account's access token. Check that the service account is enabled."
    );
  }

  /// Google throttling a project.
  static ProviderServiceThrottledException throttled() {
    return ProviderServiceThrottledException.because(
      "Google is rate-limiting this project. Try again shortly, or raise the Vertex AI quota of the project."
    );
  }

  static ProviderServiceUnreachableException unreachable(String reason, @Nullable Throwable cause) {
    return ProviderServiceUnreachableException.because(
      "Gemini Enterprise Agent Platform could not be reached: "
        + reason
        + ". Check that the management API can reach *.googleapis.com through any proxy or firewall; "
        + "if Google is failing, try again later.",
      cause
    );
  }

  /// A status the test does not expect; only server errors are told apart.
  static ProviderServiceUnreachableException unexpectedAnswer(int status) {
    // Only statuses of 500 and above count as server errors. Every other status, including 4xx and
    // redirects, gets the generic wording.
    return unreachable(
      status >= 500 ? "Google answered with a server error" : "Google answered in a way the test does not expect",
      null
    );
  }

  /// The probes of an operation did not all answer before its deadline.
  static ProviderServiceUnreachableException tooSlow(Duration deadline) {
    // Rounds the deadline up to whole seconds and never reports less than one: 1500 ms gives (1500
    // + 999) / 1000 = 2, 1000 ms gives 1, and 0 ms gives 1 instead of 0.
    var seconds = Math.max(1, (deadline.toMillis() + 999) / 1000);
    var unit = seconds == 1 ? "second" : "seconds";
    return ProviderServiceUnreachableException.because(
      "Google did not answer on every model within " + seconds + " " + unit + ". Try again, or add the models in smaller batches.",
      null
    );
  }

  /// The models a fan-out could not reach.
  static ProviderModelUnavailableException modelsUnavailable(
    List<String> models,
    ProviderConnection.VertexAi.Publisher publisher,
    @Nullable String projectId,
    String region,
    boolean apiKey
  ) {
    // Picks the singular or plural form for the whole message, including the subject, the verb and
    // the advice. Any size other than one takes the plural.
    var one = models.size() == 1;
    var where = projectId == null ? "in express mode" : "to project [" + projectId + "] in region [" + region + "]";
    var advice =
      switch (projectId) {
        case null -> one ? " Check the model ID." : " Check the model IDs.";
        // This switch covers every publisher without a default, so adding a publisher will not
        // compile until it has its own advice.
        default ->
          switch (publisher) {
            case GOOGLE -> one
              ? " Check the model ID, and that the model is offered in that region."
              : " Check the model IDs, and that the models are offered in that region.";
            case ANTHROPIC -> one
              ? " Check the model ID, that the model is offered in that region, and that it is enabled in Model Garden for the project."
              : " Check the model IDs, that the models are offered in that region, and that they are enabled in Model Garden for the project.";
          };
      };
    return new ProviderModelUnavailableException(
      (one ? "Model " : "Models ") +
        named(models) +
        (one ? " is" : " are") +
        " not available " +
        where +
        "." +
        advice +
        (apiKey ? " An API key calls Gemini models only." : "")
    );
  }

  /// Names the first models of a list and counts the rest.
  private static String named(List<String> models) {
    // At most NAMED_MODELS entries are named, each in brackets. With 12 models the result ends in
    // " and 2 more" after ten names, and no "and" joins the last named one.
    var shown = models.stream().limit(NAMED_MODELS).map(model -> "[" + model + "]").toList();
    var more = models.size() - shown.size();
    // Once the list is cut, the named models are joined by commas only, so the count is the only
    // thing after "and".
    if (more > 0) {
      return String.join(", ", shown) + " and " + more + " more";
    }
    // A single model stands alone with no "and".
    if (shown.size() == 1) {
      return shown.getFirst();
    }
    // Two to NAMED_MODELS models read "[a], [b] and [c]". This expects at least one model, because
    // an empty list reaches subList(0, -1), which throws.
    return shown.subList(0, shown.size() - 1).stream().collect(Collectors.joining(", ")) + " and " + shown.getLast();
  }

  /// Google's token endpoint answering in a way the test does not expect.
  static ProviderServiceUnreachableException unexpectedTokenAnswer(int status) {
    // Uses the same 500 threshold as unexpectedAnswer, but the wording names the token endpoint.
    return unreachable(
      status >= 500
        ? "Google's token endpoint answered with a server error"
        : "Google's token endpoint answered in a way the test does not expect",
      null
    );
  }

  /// The credential is known but may not act on the project.
  static ProviderCredentialPermissionDeniedException permissionDenied(
    @Nullable String projectId,
    boolean partnerModel
  ) {
    return new ProviderCredentialPermissionDeniedException(
      "The credential is valid but may not use Gemini Enterprise Agent Platform on " +
        projectLabel(projectId) +
        ". Grant it the Vertex AI User role (roles/aiplatform.user)" +
        (partnerModel ? ", enable the Claude model in Model Garden for the project," : "") +
        " and check the Project ID."
    );
  }

  /// The Vertex AI API is not enabled on the project.
  static ProviderServiceDisabledException serviceDisabled(
    @Nullable String project,
    @Nullable String activationUrl,
    boolean apiKey
  ) {
    var enable =
      activationUrl == null
        ? "Enable aiplatform.googleapis.com in the Google Cloud console, then try again."
        : "Enable it at " + activationUrl + ", then try again.";
    return new ProviderServiceDisabledException(
      "The Vertex AI API is not enabled on " +
        projectLabel(project) +
        ". " +
        enable +
        (apiKey ? " If this is a Google AI Studio key, use the Google Gemini provider instead." : "")
    );
  }

  /// The project does not exist, or the credential cannot see it.
  static ProviderProjectNotFoundException projectNotFound(String projectId) {
    return new ProviderProjectNotFoundException(
      "Project [" + projectId + "] was not found, or the credential cannot see it. Check the Project ID."
    );
  }

  /// The region does not serve the platform.
  static ProviderRegionUnavailableException regionUnavailable(String region) {
    return new ProviderRegionUnavailableException(
      "Region [" + region + "] is not available on Gemini Enterprise Agent Platform. Check the region, or use global."
    );
  }

  /// The model the connection test calls is not available in express mode, or to the project in the region.
  static ProviderPublisherUnavailableException publisherUnavailable(
    ProviderConnection.VertexAi.Publisher publisher,
    String model,
    @Nullable String projectId,
    String region
  ) {
    // In express mode there is no project or region to name, so the publisher and region are
    // ignored and the message always speaks of a Gemini model.
    if (projectId == null) {
      return new ProviderPublisherUnavailableException(
        "Gemini model [" +
          model +
          "], which the connection test calls, is not available in express mode." +
          " Check that the API key may use express mode, or enter the Project ID it belongs to."
      );
    }
    var message =
      switch (publisher) {
        case GOOGLE -> "Gemini model [" +
          model +
          "], which the connection test calls, is not available to project [" +
          projectId +
          "] in region [" +
          region +
          "]. Check the region, or use one that serves Gemini models.";
        case ANTHROPIC -> "Claude model [" +
          model +
          "], which the connection test calls, is not available to project [" +
          projectId +
          "] in region [" +
          region +
          "]. Enable it in Model Garden for project [" +
          projectId +
          "], and use a region that serves Claude models, such as us-east5 or europe-west1.";
      };
    return new ProviderPublisherUnavailableException(message);
  }

  /// A Gemini model Google cannot find for the project in the region.
  static ProviderPublisherUnavailableException notFoundWithKey(String model, String projectId, String region) {
    return new ProviderPublisherUnavailableException(
      "Google found no Gemini model [" +
        model +
        "] for project [" +
        projectId +
        "] in region [" +
        region +
        "]. Check the Project ID, the region, and that the model is available there."
    );
  }

  /// The service account key names a token endpoint other than Google's.
  static ProviderTokenEndpointNotAllowedException tokenEndpointNotAllowed() {
    return new ProviderTokenEndpointNotAllowedException(
      "The service account key names a token_uri that is not Google's token endpoint. Use the key file exactly as Google issued it."
    );
  }

  /// The service account key cannot be used.
  static ProviderServiceAccountMalformedException serviceAccountMalformed(String problem) {
    return new ProviderServiceAccountMalformedException(
      "The service account key cannot be used: " + problem + ". Replace it with the key file Google issued."
    );
  }

  private static String projectLabel(@Nullable String projectId) {
    // A null project ID means the credential's own project, which is only known through the API
    // key.
    return projectId == null ? "the API key's project" : "project [" + projectId + "]";
  }
}
