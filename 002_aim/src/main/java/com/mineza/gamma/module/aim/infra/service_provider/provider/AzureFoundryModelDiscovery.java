package com.mineza.gamma.module.aim.infra.service_provider.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.authprofile.model.SecretMaterial;
import com.mineza.gamma.module.aim.core.provider.domain_service.ModelTaskTypes;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderTargetNotFoundException;
import com.mineza.gamma.module.aim.core.provider.model.AzureFoundrySurface;
import com.mineza.gamma.module.aim.core.provider.model.DiscoveryResult;
import com.mineza.gamma.module.aim.core.provider.model.ModelTaskType;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModel;
import com.mineza.gamma.module.aim.core.provider.port.service_provider.ModelDiscoveryPort;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Discovery for azure-foundry connections.
 *
 * <p>{@code GET {resource}/openai/models?api-version} proves the credentials; its failure
 * is fatal. The models reported are the resource's deployments, read from
 * {@code {resource}/openai/deployments}, a best-effort call whose failure yields no
 * deployments rather than an error.
 */
class AzureFoundryModelDiscovery implements ModelDiscoveryPort {

	/** API version used for the deployments listing. */
	static final String DEPLOYMENTS_API_VERSION = "2023-03-15-preview";

	private final ModelsListing listing;
	private final ObjectMapper objectMapper;

	AzureFoundryModelDiscovery(ProviderHttpClient http, ObjectMapper objectMapper) {
		this.listing = new ModelsListing(http, objectMapper);
		this.objectMapper = objectMapper;
	}

	@Override
	public DiscoveryResult testAndDiscover(ProviderConnection connection, SecretMaterial credentials) {
		return discover(azure(connection), credentials);
	}

	@Override
	public DiscoveryResult discoverWithoutCredential(ProviderConnection connection) {
		return discover(azure(connection), null);
	}

	private DiscoveryResult discover(ProviderConnection.AzureFoundry connection,
			@Nullable SecretMaterial credentials) {
		// A failure of the proof call itself is fatal and carries the service type.
		listing.list(
				connection,
				AzureFoundrySurface.resource(connection.targetUri()) + "/openai/models?api-version="
				+ connection.apiVersion(),
				Map.of(),
				credentials,
				() -> new ProviderTargetNotFoundException(connection.serviceType()));

		// This runs only if the proof call above returned without throwing. The proof's own model
		// list is discarded.
		List<ProviderModel> deployments = deploymentsOf(connection, credentials);
		return deployments.isEmpty()
				// Credentials proved, but no deployment to list.
				? new DiscoveryResult.Verified()
				: new DiscoveryResult.Listed(deployments);
	}

	/** Best-effort listing of the resource's deployments; any failure yields an empty list. */
	private List<ProviderModel> deploymentsOf(ProviderConnection.AzureFoundry connection,
			@Nullable SecretMaterial credentials) {
		try {
			HttpResponse<byte[]> response = listing.get(
					connection,
					AzureFoundrySurface.resource(connection.targetUri())
							+ "/openai/deployments?api-version=" + DEPLOYMENTS_API_VERSION,
					Map.of(),
					credentials);
			// A non-200 answer is treated like an empty roster, so the result falls back to
			// Verified.
			return response.statusCode() == 200 ? parseDeployments(response.body()) : List.of();
		} catch (RuntimeException e) {
			// Any runtime failure of the deployments call or of its parsing is swallowed, so
			// credentials already proven still count.
			return List.of();
		}
	}

	/**
	 * Reads the {@code data} array: each entry's {@code id} is the deployment name. Only
	 * entries whose status is {@code succeeded} (or absent) count, names are deduplicated
	 * case-insensitively, and the task type is inferred from the name, then from the model.
	 */
	private List<ProviderModel> parseDeployments(byte[] body) {
		JsonNode deployments;
		try {
			deployments = objectMapper.readTree(body).path("data");
		} catch (IOException e) {
			return List.of();
		}
		if (!deployments.isArray()) {
			return List.of();
		}
		HashSet<String> seen = new HashSet<>();
		List<ProviderModel> out = new ArrayList<>();
		for (JsonNode deployment : deployments) {
			String name = deployment.path("id").asText(null);
			// A missing status defaults to succeeded, so entries without one are kept.
			String state = deployment.path("status").asText("succeeded");
			// Short-circuit order matters: blank or unfinished entries are skipped before
			// seen.add, so they never reserve a name. The first spelling of a name wins, and the
			// key is folded with Locale.ROOT.
			if (name == null || name.isBlank() || !"succeeded".equalsIgnoreCase(state)
					|| !seen.add(name.toLowerCase(Locale.ROOT))) {
				continue;
			}
			// Only distinct, succeeded entries are counted. Exactly 2000 are kept, but a 2001st
			// makes the whole roster empty.
			if (out.size() == 2000) {
				// A roster over the cap is not reported at all.
				return List.of();
			}
			String baseModel = deployment.path("model").asText(null);
			// The deployment name is tried first, and the base model only when the name infers
			// nothing.
			ModelTaskType inferred = ModelTaskTypes.infer(name, List.of());
			if (inferred == null && baseModel != null) {
				inferred = ModelTaskTypes.infer(baseModel, List.of());
			}
			out.add(new ProviderModel(
					name,
					null,
					inferred,
					baseModel == null || baseModel.isBlank() ? null : "Deployment of " + baseModel,
					null,
					null,
					null));
		}
		// The returned list is unmodifiable.
		return List.copyOf(out);
	}

	private static ProviderConnection.AzureFoundry azure(ProviderConnection connection) {
		if (connection instanceof ProviderConnection.AzureFoundry azure) {
			return azure;
		}
		throw new IllegalArgumentException(
				"A " + connection.serviceType() + " connection is not validated by AzureFoundryModelDiscovery");
	}
}
