/*
 * Picks a discovery strategy from the connection's service type string and forwards each call to
 * it unchanged. The public constructor builds one ProviderHttpClient and shares it among the HTTP
 * listing, Azure Foundry and Vertex AI strategies. The package-private constructor accepts any
 * three strategies. Routing is a map lookup on "azure-foundry" and "vertex-ai", and every other
 * type, including an unknown one, falls back to the listing strategy.
 */
package com.mineza.gamma.module.aim.infra.service_provider.provider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.authprofile.model.SecretMaterial;
import com.mineza.gamma.module.aim.core.provider.model.DiscoveryResult;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ModelDiscoveryPort;

import java.util.List;
import java.util.Map;

/**
 * Routes discovery per service type: azure-foundry and vertex-ai have their own
 * strategies, every other service goes through the generic listing.
 */
public class DispatchingModelDiscovery implements ModelDiscoveryPort {

	private final ModelDiscoveryPort listing;
	private final Map<String, ModelDiscoveryPort> ownTests;

	public DispatchingModelDiscovery(
			boolean allowPrivateEndpoints,
			ObjectMapper objectMapper,
			String geminiProbeModel,
			String claudeProbeModel) {
		// The allowPrivateEndpoints flag goes into this single client, so all three strategies
		// follow the same endpoint rule.
		this(
				new ProviderHttpClient(allowPrivateEndpoints),
				objectMapper,
				new VertexAiModelDiscovery.ProbeModels(geminiProbeModel, claudeProbeModel));
	}

	private DispatchingModelDiscovery(
			ProviderHttpClient http,
			ObjectMapper objectMapper,
			VertexAiModelDiscovery.ProbeModels vertexProbeModels) {
		this(
				new HttpModelDiscovery(http, objectMapper),
				new AzureFoundryModelDiscovery(http, objectMapper),
				new VertexAiModelDiscovery(http, objectMapper, vertexProbeModels));
	}

	/** Form for tests and for callers wiring their own strategies. */
	DispatchingModelDiscovery(
			ModelDiscoveryPort listing,
			ModelDiscoveryPort azureFoundry,
			ModelDiscoveryPort vertexAi) {
		this.listing = listing;
		// Keys must equal serviceType() exactly, including case, so a value such as
		// "Azure-Foundry" would be routed to the listing strategy.
		this.ownTests = Map.of("azure-foundry", azureFoundry, "vertex-ai", vertexAi);
	}

	/**
	 * All three port methods use the same lookup, so one connection reaches the same strategy for
	 * testing, discovery and verification.
	 */
	@Override
	public DiscoveryResult testAndDiscover(ProviderConnection connection, SecretMaterial credential) {
		return route(connection).testAndDiscover(connection, credential);
	}

	@Override
	public DiscoveryResult discoverWithoutCredential(ProviderConnection connection) {
		return route(connection).discoverWithoutCredential(connection);
	}

	@Override
	public DiscoveryResult testAndVerify(
			ProviderConnection connection, SecretMaterial credential, List<String> upstreamIds) {
		return route(connection).testAndVerify(connection, credential, upstreamIds);
	}

	private ModelDiscoveryPort route(ProviderConnection connection) {
		// Self-tested services use their own strategy; all others fall through to the listing.
		return ownTests.getOrDefault(connection.serviceType(), listing);
	}
}
