package com.mineza.gamma.module.aim.core.provider.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;

import io.gravitee.apim.core.exception.ValidationDomainException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * The "type" property picks the subtype by each TYPE constant. Renaming a constant stops JSON
 * carrying the old name from deserialising.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
  @JsonSubTypes.Type(
      name = ProviderConnection.OpenAiCompatible.TYPE,
      value = ProviderConnection.OpenAiCompatible.class),
  @JsonSubTypes.Type(
      name = ProviderConnection.AzureFoundry.TYPE,
      value = ProviderConnection.AzureFoundry.class),
  @JsonSubTypes.Type(
      name = ProviderConnection.Anthropic.TYPE,
      value = ProviderConnection.Anthropic.class),
  @JsonSubTypes.Type(
      name = ProviderConnection.Gemini.TYPE,
      value = ProviderConnection.Gemini.class),
  @JsonSubTypes.Type(
      name = ProviderConnection.VertexAi.TYPE,
      value = ProviderConnection.VertexAi.class)
})
public sealed interface ProviderConnection
    permits ProviderConnection.OpenAiCompatible,
        ProviderConnection.AzureFoundry,
        ProviderConnection.Anthropic,
        ProviderConnection.Gemini,
        ProviderConnection.VertexAi {
  String serviceType();

  String targetUri();

  Map<String, String> headers();

  ProviderConnection withHeaders(Map<String, String> headers);

  // Accepts any target by default. Only AzureFoundry rejects targets here.
  default void validate(URI target) {}

  // The gateway reaches the authored URI unless a connection derives another one, as AzureFoundry
  // does.
  default String gatewayTargetUri() {
    return targetUri();
  }

  // Null means this connection names no header that must carry an API key.
  default @Nullable String requiredApiKeyHeader() {
    return null;
  }

  /**
   * The model id the gateway dispatches for a name listed in the service's catalog; a service that
   * qualifies it in its catalog answers with that qualifier stripped.
   */
  default String modelIdOf(String listedName) {
    return listedName;
  }

  /** Names the service in a rejection. */
  String displayName();

  // Only VertexAi asks to be validated when saved.
  default boolean validatedOnSave() {
    return false;
  }

  // Only VertexAi exchanges a credential for a token, and then only for SERVICE_ACCOUNT.
  default boolean exchangesForToken(AuthProfileStrategy strategy) {
    return false;
  }

  default CredentialFit credentialFit(AuthProfileStrategy strategy) {
    return CredentialFit.FITS;
  }

  default @Nullable String registryTemplateId() {
    return null;
  }

  /** The publisher a service catalogues its entries under, or null where it has none. */
  default VertexAi.@Nullable Publisher modelPublisher() {
    return null;
  }

  /** Whether an id fits this service. Defaults to fitting. */
  default ModelIdFit modelIdFit(String upstreamId) {
    return ModelIdFit.FITS;
  }

  /** Whether the service states its vendor. */
  default boolean namesItsVendor() {
    return false;
  }

  record OpenAiCompatible(String targetUri, @Nullable Map<String, String> headers)
      implements ProviderConnection {
    public static final String TYPE = "openai-compatible";

    /**
     * A null targetUri is rejected. Headers are copied, and a null map becomes empty; Map.copyOf
     * rejects null keys or values.
     */
    public OpenAiCompatible {
      Objects.requireNonNull(targetUri, "targetUri is required");
      targetUri = targetUri.trim();
      headers = headers == null ? Map.of() : Map.copyOf(headers);
    }

    @Override
    public String serviceType() {
      return TYPE;
    }

    @Override
    public String displayName() {
      return "the OpenAI-compatible service";
    }

    @Override
    public ProviderConnection withHeaders(Map<String, String> headers) {
      return new OpenAiCompatible(targetUri, headers);
    }

    /**
     * Prints header names only, never their values, since a header may carry the API key.
     */
    @Override
    public String toString() {
      return "ProviderConnection.OpenAiCompatible[targetUri=" + targetUri
          + ", headerNames=" + headers.keySet() + "]";
    }
  }

  /**
   * A resource endpoint ({@code https://RESOURCE.openai.azure.com}); the surface the gateway
   * reaches is derived from it. A stored {@code /openai/v1} path is still accepted.
   */
  record AzureFoundry(
      String targetUri, String apiVersion, @Nullable String deploymentName,
      @Nullable Map<String, String> headers) implements ProviderConnection {
    public static final String TYPE = "azure-foundry";

    public AzureFoundry {
      Objects.requireNonNull(targetUri, "targetUri is required");
      Objects.requireNonNull(apiVersion, "apiVersion is required");
      targetUri = targetUri.trim();
      apiVersion = apiVersion.trim();
      headers = headers == null ? Map.of() : Map.copyOf(headers);
    }

    @Override
    public String serviceType() {
      return TYPE;
    }

    @Override
    public void validate(URI target) {
      // Rejects any path other than the root or /openai/v1, and any query or fragment.
      if (!isResource(target)) {
        throw new ValidationDomainException(
            "Enter the Azure resource endpoint, such as https://my-resource.openai.azure.com, "
                + "with no path other than /openai/v1 and no query",
            "provider.target.path_unsupported");
      }
    }

    /**
     * Whether the authored target is the resource root, optionally followed by {@code /openai/v1},
     * with no query or fragment. An unparseable target is not a resource.
     */
    public boolean targetsResource() {
      // A malformed URI counts as not a resource rather than throwing.
      try {
        return isResource(new URI(targetUri));
      } catch (URISyntaxException e) {
        return false;
      }
    }

    private static boolean isResource(URI uri) {
      var path = uri.getRawPath() == null ? "" : uri.getRawPath().replaceAll("/+$", "");
      return (path.isEmpty() || path.equalsIgnoreCase(AzureFoundrySurface.V1_PATH))
          && uri.getRawQuery() == null
          && uri.getRawFragment() == null;
    }

    @Override
    public String requiredApiKeyHeader() {
      return "api-key";
    }

    @Override
    public String gatewayTargetUri() {
      return AzureFoundrySurface.v1(targetUri);
    }

    @Override
    public String displayName() {
      return "Azure AI Foundry";
    }

    @Override
    public boolean namesItsVendor() {
      return true;
    }

    @Override
    public ProviderConnection withHeaders(Map<String, String> headers) {
      return new AzureFoundry(targetUri, apiVersion, deploymentName, headers);
    }

    @Override
    public String toString() {
      return "ProviderConnection.AzureFoundry[targetUri=" + targetUri
          + ", headerNames=" + headers.keySet() + "]";
    }
  }

  /** An Anthropic service, authenticated with the {@code x-api-key} header. */
  record Anthropic(String targetUri, String anthropicVersion, @Nullable Map<String, String> headers)
      implements ProviderConnection {
    public static final String TYPE = "anthropic";
    public static final String API_KEY_HEADER = "x-api-key";

    /**
     * Both targetUri and anthropicVersion are required, and both are trimmed.
     */
    public Anthropic {
      Objects.requireNonNull(targetUri, "targetUri is required");
      Objects.requireNonNull(anthropicVersion, "anthropicVersion is required");
      targetUri = targetUri.trim();
      anthropicVersion = anthropicVersion.trim();
      headers = headers == null ? Map.of() : Map.copyOf(headers);
    }

    @Override
    public String serviceType() {
      return TYPE;
    }

    @Override
    public String requiredApiKeyHeader() {
      return API_KEY_HEADER;
    }

    @Override
    public String displayName() {
      return "Anthropic";
    }

    @Override
    public ProviderConnection withHeaders(Map<String, String> headers) {
      return new Anthropic(targetUri, anthropicVersion, headers);
    }

    @Override
    public String toString() {
      return "ProviderConnection.Anthropic[targetUri=" + targetUri
          + ", headerNames=" + headers.keySet() + "]";
    }
  }

  /** The Gemini API, authenticated with the {@code x-goog-api-key} header. */
  record Gemini(String targetUri, @Nullable Map<String, String> headers)
      implements ProviderConnection {
    public static final String TYPE = "gemini";
    public static final String API_KEY_HEADER = "x-goog-api-key";
    // How Gemini names a model inside a model resource field (`models/{model}`) — and so how a
    // discovered one arrives.
    private static final String MODEL_RESOURCE_PREFIX = "models/";

    public Gemini {
      Objects.requireNonNull(targetUri, "targetUri is required");
      targetUri = targetUri.trim();
      headers = headers == null ? Map.of() : Map.copyOf(headers);
    }

    @Override
    public String serviceType() {
      return TYPE;
    }

    @Override
    public String requiredApiKeyHeader() {
      return API_KEY_HEADER;
    }

    /**
     * Strips the prefix once, case-sensitively. "models/gemini-2.5-flash" gives
     * "gemini-2.5-flash"; "Models/x" is returned unchanged.
     */
    @Override
    public String modelIdOf(String listedName) {
      // `models/gemini-2.5-flash` is a resource path; the model id is what follows the prefix.
      return listedName.startsWith(MODEL_RESOURCE_PREFIX)
          ? listedName.substring(MODEL_RESOURCE_PREFIX.length())
          : listedName;
    }

    @Override
    public String displayName() {
      return "the Gemini API";
    }

    @Override
    public ProviderConnection withHeaders(Map<String, String> headers) {
      return new Gemini(targetUri, headers);
    }

    @Override
    public String toString() {
      return "ProviderConnection.Gemini[targetUri=" + targetUri
          + ", headerNames=" + headers.keySet() + "]";
    }
  }

  /**
   * The shape, never an authored URI: the target is a region-prefixed host for a
   * {@code regional()} config and the global host otherwise.
   */
  record VertexAi(
      @Nullable String projectId, String region, Publisher publisher,
      @Nullable Map<String, String> headers) implements ProviderConnection {
    public static final String TYPE = "vertex-ai";
    public static final String GLOBAL_REGION = "global";
    // The domain is the same whether or not it leads with the region on its own hostname.
    public static final String GLOBAL_HOST = "aiplatform.googleapis.com";
    public static final String GLOBAL_URI = "https://" + GLOBAL_HOST;
    public static final String API_KEY_HEADER = "x-goog-api-key";
    /**
     * No slash is allowed, so a resource-style name such as "models/x" is malformed.
     */
    private static final Pattern MODEL_ID = Pattern.compile("[A-Za-z0-9._@-]+");
    private static final int MAX_MODEL_ID_LENGTH = 200;

    public enum Publisher {
      GOOGLE,
      ANTHROPIC;

      /** The segment this publisher files its catalogue under on the wire. */
      public String pathSegment() {
        // GOOGLE gives "google". It also names the registry template, as in
        // "gemini-enterprise-agent-platform-google".
        return name().toLowerCase(Locale.ROOT);
      }

      /** An API key is accepted only for Google; every other strategy is accepted by all. */
      public boolean accepts(AuthProfileStrategy strategy) {
        // Only API_KEY with ANTHROPIC is refused.
        return strategy != AuthProfileStrategy.API_KEY || this == GOOGLE;
      }
    }

    /**
     * Only publisher is required. A null region falls back to the global region instead of
     * failing.
     */
    public VertexAi {
      Objects.requireNonNull(publisher, "publisher is required");
      // Blank values degrade like null: no project, and the global region.
      projectId = projectId == null || projectId.isBlank() ? null : projectId.trim();
      region = region == null || region.isBlank() ? GLOBAL_REGION : region.trim();
      headers = headers == null ? Map.of() : Map.copyOf(headers);
    }

    @Override
    public String serviceType() {
      return TYPE;
    }

    @Override
    public String displayName() {
      return "Gemini Enterprise Agent Platform";
    }

    /**
     * Derived values are not serialised, so JSON holds only project, region, publisher and
     * headers.
     */
    @JsonIgnore
    public boolean regional() {
      // A region without a project still targets the global host.
      return projectId != null && !GLOBAL_REGION.equals(region);
    }

    /** Derived from the project and region rather than stored, so it cannot disagree with them. */
    @JsonIgnore
    @Override
    public String targetUri() {
      return regional()
          ? "https://" + region + "-" + GLOBAL_HOST
          : GLOBAL_URI;
    }

    /** A model id is a non-null slug of at most {@code MAX_MODEL_ID_LENGTH} characters. */
    public static boolean isModelId(@Nullable String id) {
      // Null is never a model id. A 201-character id fails on length alone.
      return id != null && id.length() <= MAX_MODEL_ID_LENGTH
          && MODEL_ID.matcher(id).matches();
    }

    @Override
    public String registryTemplateId() {
      return "gemini-enterprise-agent-platform-" + publisher.pathSegment();
    }

    @Override
    public Publisher modelPublisher() {
      return publisher;
    }

    @Override
    public ModelIdFit modelIdFit(String upstreamId) {
      if (!isModelId(upstreamId)) {
        return ModelIdFit.MALFORMED;
      }
      // A Claude id against a Google connection belongs to another publisher.
      return publisher == Publisher.GOOGLE
          && upstreamId.toLowerCase(Locale.ROOT).startsWith("claude-")
          ? ModelIdFit.OTHER_PUBLISHER
          : ModelIdFit.FITS;
    }

    @Override
    public String requiredApiKeyHeader() {
      return API_KEY_HEADER;
    }

    @Override
    public boolean validatedOnSave() {
      return true;
    }

    @Override
    public boolean exchangesForToken(AuthProfileStrategy strategy) {
      return strategy == AuthProfileStrategy.SERVICE_ACCOUNT;
    }

    @Override
    public CredentialFit credentialFit(AuthProfileStrategy strategy) {
      // The publisher check runs first. An API key against ANTHROPIC therefore reports needing a
      // service account even when no project is set.
      if (!publisher.accepts(strategy)) {
        return CredentialFit.PUBLISHER_NEEDS_SERVICE_ACCOUNT;
      }
      // A service account needs a project.
      if (strategy == AuthProfileStrategy.SERVICE_ACCOUNT && projectId == null) {
        return CredentialFit.PROJECT_REQUIRED;
      }
      return CredentialFit.FITS;
    }

    @Override
    public boolean namesItsVendor() {
      return true;
    }

    @Override
    public ProviderConnection withHeaders(Map<String, String> headers) {
      return new VertexAi(projectId, region, publisher, headers);
    }

    @Override
    public String toString() {
      return "ProviderConnection.VertexAi[projectId=" + projectId
          + ", region=" + region + ", publisher=" + publisher
          + ", headerNames=" + headers.keySet() + "]";
    }
  }
}
