package com.mineza.gamma.module.aim.infra.service_provider.provider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.authprofile.model.SecretMaterial;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderModelsNotListedException;
import com.mineza.gamma.module.aim.core.provider.model.DiscoveryResult;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ModelDiscoveryPort;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Lists the model ids a provider serves for openai-compatible, anthropic and gemini
 * connections. The family picks the listing URL and vendor headers; the listing itself
 * goes through the shared {@link ModelsListing}. Azure Foundry and Vertex AI connections
 * are handled by their own strategies.
 */
public class HttpModelDiscovery implements ModelDiscoveryPort {

	private final ModelsListing listing;

	public HttpModelDiscovery(boolean allowPrivateEndpoints, ObjectMapper objectMapper) {
		this(new ProviderHttpClient(allowPrivateEndpoints), objectMapper);
	}

	HttpModelDiscovery(ProviderHttpClient http, ObjectMapper objectMapper) {
		this.listing = new ModelsListing(http, objectMapper);
	}

	@Override
	public DiscoveryResult testAndDiscover(ProviderConnection connection, SecretMaterial credentials) {
		return discover(connection, credentials);
	}

	@Override
	public DiscoveryResult discoverWithoutCredential(ProviderConnection connection) {
		return discover(connection, null);
	}

	private DiscoveryResult discover(ProviderConnection connection, @Nullable SecretMaterial credentials) {
		// The result is always Listed here, never Verified, even when the listing is empty. This
		// differs from Azure Foundry. A failed proof throws ProviderModelsNotListedException.
		return new DiscoveryResult.Listed(listing.list(
				connection,
				modelsUrl(connection),
				vendorHeadersOf(connection),
				credentials,
				() -> new ProviderModelsNotListedException(connection.serviceType())));
	}

	/** Listing URL for the connection's family. */
	private static String modelsUrl(ProviderConnection connection) {
		return switch (connection) {
			case ProviderConnection.OpenAiCompatible c -> stripTrailingSlash(c.targetUri()) + "/models";
			case ProviderConnection.Anthropic c -> stripTrailingSlash(c.targetUri()) + "/v1/models";
			case ProviderConnection.Gemini c -> stripTrailingSlash(c.targetUri()) + "/models";
			// The switch is exhaustive over the connection types. These branches are reached only
			// when a caller bypasses the dispatcher.
			case ProviderConnection.AzureFoundry ignored ->
				throw new IllegalArgumentException(
						"A azure-foundry connection is validated by AzureFoundryModelDiscovery");
			case ProviderConnection.VertexAi ignored ->
				throw new IllegalArgumentException(
						"A vertex-ai connection is validated by VertexAiModelDiscovery");
		};
	}

	/** Anthropic listings carry the API version header. */
	private static Map<String, String> vendorHeadersOf(ProviderConnection connection) {
		// Other families send no extra headers.
		return connection instanceof ProviderConnection.Anthropic c
				? Map.of("anthropic-version", c.anthropicVersion())
				: Map.of();
	}

	private static String stripTrailingSlash(String uri) {
		return uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
	}
}
