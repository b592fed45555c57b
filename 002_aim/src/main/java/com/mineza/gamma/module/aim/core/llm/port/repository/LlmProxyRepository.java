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
	Page<LlmProxy> search(LlmProxyCriteria criteria, int page, int perPage);

	/**
	 * Empty when the environment holds no Gamma-orchestrated proxy with this id.
	 */
	Optional<LlmProxyDetail> findById(String proxyId, String environmentId);

	/**
	 * Whether any LLM proxy of the environment uses the catalog model.
	 */
	boolean existsByCatalogModelId(UUID catalogModelId, String environmentId);

	/**
	 * The detail of each LLM proxy of the environment that uses the catalog model. No match gives
	 * an empty list.
	 */
	List<LlmProxyDetail> findByCatalogModelId(UUID catalogModelId, String environmentId);

	/**
	 * Whether any LLM proxy of the environment uses the provider.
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
	LlmProxyDetail save(String proxyId, CreateLlmProxyCommand command, String environmentId, String organizationId,
			String primaryOwnerUserId);

	/**
	 * Persists a Gamma proxy under a caller-chosen {@code entityId}.
	 */
	LlmProxyDetail save(
		String proxyId,
		String entityId,
		CreateLlmProxyCommand command,
		String environmentId,
		String organizationId,
		String primaryOwnerUserId
	);

	/**
	 * Copies an existing Gamma proxy under a new identity.
	 */
	LlmProxyDetail duplicate(
		String sourceProxyId,
		String newProxyId,
		String newEntityId,
		String newContextPath,
		String newVersion,
		String environmentId,
		String organizationId,
		String primaryOwnerUserId
	);

	/**
	 * Replaces the providers of the Gamma proxy.
	 */
	LlmProxyDetail updateProviders(String proxyId, List<? extends LlmProvider> providers, String environmentId);

	/**
	 * The persisted desired state of the proxy.
	 */
	Optional<StoredIntent> findIntent(String proxyId, String environmentId);

	/**
	 * A stored desired state: the proxy's {@code entityId} and its command.
	 */
	record StoredIntent(@Nullable String entityId, CreateLlmProxyCommand command) {}

	/**
	 * Overwrites an existing Gamma proxy with an imported config.
	 */
	LlmProxyDetail updateFromImport(String proxyId, CreateLlmProxyCommand command, String environmentId);

	/**
	 * The stored entrypoint config of the proxy.
	 */
	Optional<LlmEntrypointConfig> findEntrypointConfig(String proxyId, String environmentId);

	/**
	 * Sets the entityId of an existing proxy. existsByEntityId is the per-environment lookup for
	 * an id already in use.
	 */
	void updateEntityId(String proxyId, String entityId, String environmentId);

	/**
	 * Replaces the stored entrypoint config of the proxy.
	 */
	void updateEntrypointConfig(String proxyId, LlmEntrypointConfig config, String environmentId);

	/**
	 * Removes only the Gamma-side record. The APIM api has its own deleteApi on
	 * LlmProxyApimWriterPort.
	 */
	void delete(String proxyId, String environmentId);
}
