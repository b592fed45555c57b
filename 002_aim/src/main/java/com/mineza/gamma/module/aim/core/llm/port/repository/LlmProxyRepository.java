package com.mineza.gamma.module.aim.core.llm.port.repository;

import com.mineza.gamma.module.aim.core.llm.model.CreateLlmProxyCommand;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;
import com.mineza.gamma.module.aim.core.llm.model.LlmProvider;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxy;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyDetail;

import io.gravitee.common.data.domain.Page;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Persisted state of Gamma-orchestrated LLM proxies, scoped by environment.
 */
public interface LlmProxyRepository extends LlmProxyDeployedProvidersRepository {

	/**
	 * Searches the environment's Gamma-orchestrated LLM proxies (one page).
	 */
	Page<LlmProxy> search(LlmProxyCriteria criteria, int page, int size);

	/**
	 * Empty when the environment holds no Gamma-orchestrated proxy with this id.
	 */
	Optional<LlmProxyDetail> findById(String environmentId, String proxyId);

	/**
	 * Whether any LLM proxy of the environment uses the catalog model, and the
	 * detail of each one that does.
	 */
	boolean existsByCatalogModelId(UUID catalogModelId, String environmentId);

	/**
	 * List form of the check above. No match gives a list, not an Optional.
	 */
	List<LlmProxyDetail> findByCatalogModelId(UUID catalogModelId, String environmentId);

	/**
	 * Whether any LLM proxy of the environment uses the provider, their ids, and
	 * their detail.
	 */
	boolean existsByProviderId(UUID providerId, String environmentId);

	/**
	 * Accepts many provider ids at once and returns proxy ids as a set. A proxy using several of
	 * the given providers appears once.
	 */
	Set<String> findIdsByProviderIds(Collection<UUID> providerIds, String environmentId);

	/**
	 * Single-provider counterpart of findIdsByProviderIds, returning details rather than ids.
	 */
	List<LlmProxyDetail> findByProviderId(UUID providerId, String environmentId);

	/**
	 * Whether any Gamma-orchestrated proxy in the environment already has this
	 * {@code entityId}.
	 */
	boolean existsByEntityId(String entityId, String environmentId);

	/**
	 * Persists a new Gamma proxy under an environment.
	 */
	LlmProxyDetail save(String environmentId, CreateLlmProxyCommand command, String userId, String organizationId,
			String userDisplayName);

	/**
	 * Persists a Gamma proxy under a caller-chosen {@code proxyId}.
	 */
	LlmProxyDetail save(
		String environmentId,
		String proxyId,
		CreateLlmProxyCommand command,
		String userId,
		String organizationId,
		String userDisplayName
	);

	/**
	 * Copies an existing Gamma proxy under a new identity.
	 */
	LlmProxyDetail duplicate(
		String sourceEnvironmentId,
		String sourceProxyId,
		String name,
		String userId,
		String userDisplayName,
		String targetEnvironmentId,
		String targetOrganizationId,
		String entityId
	);

	/**
	 * Replaces the providers of the Gamma proxy.
	 */
	LlmProxyDetail updateProviders(String environmentId, List<? extends LlmProvider> providers, String userId);

	/**
	 * The persisted desired state of the proxy.
	 */
	Optional<StoredIntent> findIntent(String environmentId, String proxyId);

	/**
	 * A stored desired state: the proxy's {@code entityId} and its command.
	 */
	record StoredIntent(@Nullable String entityId, CreateLlmProxyCommand command) {}

	/**
	 * Overwrites an existing Gamma proxy with an imported config.
	 */
	LlmProxyDetail updateFromImport(String environmentId, CreateLlmProxyCommand command, String userId);

	/**
	 * The stored entrypoint config of the proxy.
	 */
	Optional<LlmEntrypointConfig> findEntrypointConfig(String environmentId, String proxyId);

	/**
	 * Sets the entityId of an existing proxy. existsByEntityId is the per-environment lookup for
	 * an id already in use.
	 */
	void updateEntityId(String environmentId, String proxyId, String entityId);

	/**
	 * Unlike findEntrypointConfig, no proxy id is passed here. The only inputs are the
	 * environment, the config and the acting user.
	 */
	void updateEntrypointConfig(String environmentId, LlmEntrypointConfig config, String userId);

	/**
	 * Removes only the Gamma-side record. The APIM api has its own deleteApi on
	 * LlmProxyApimWriterPort.
	 */
	void delete(String environmentId, String proxyId);
}
