package com.mineza.gamma.module.aim.core.llm.port.service_provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gamma.module.aim.core.llm.model.CreatePlanCommand;
import com.mineza.gamma.module.aim.core.llm.model.LlmEntrypointConfig;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyEndpointGroup;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyEndpointGroupChange;
import com.mineza.gamma.module.aim.core.llm.model.LlmProxyPlanSecurity;
import com.mineza.gamma.module.aim.core.llm.model.ResolvedLlmProxyDefinition;

import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Writes that produce LLM proxy APIs and plans in APIM.
 */
public interface LlmProxyApimWriterPort {
	/**
	 * Creates the APIM api from the resolved definition.
	 */
	CreatedApi createLlmProxyApi(
		ResolvedLlmProxyDefinition definition,
		ExecutionContext executionContext,
		String userId
	);

	/**
	 * Updates the APIM api's providers toward the resolved definition and returns
	 * a snapshot of the endpoint groups.
	 */
	EndpointGroupsSnapshot updateLlmProxyProviders(
		String apiId,
		ResolvedLlmProxyDefinition definition,
		ExecutionContext executionContext,
		String userId
	);

	/**
	 * Writes previously read endpoint groups back to the api.
	 */
	void restoreLlmProxyEndpointGroups(
		EndpointGroupsSnapshot endpointGroups,
		ExecutionContext executionContext,
		String userId
	);

	/**
	 * Overwrites the APIM api from an imported, resolved definition.
	 */
	void updateLlmProxyFromImport(
		String apiId,
		ResolvedLlmProxyDefinition definition,
		ExecutionContext executionContext,
		String userId
	);

	/**
	 * Reads the APIM api's configured entrypoints.
	 */
	LlmEntrypointConfig readLlmProxyEntrypoints(String apiId, ExecutionContext executionContext);

	/**
	 * Writes the requested entrypoint config to the api.
	 */
	LlmEntrypointConfig updateLlmProxyEntrypoints(
		String apiId,
		LlmEntrypointConfig config,
		ExecutionContext executionContext,
		String userId
	);

	/**
	 * Reads the api's endpoint groups.
	 */
	List<LlmProxyEndpointGroup> readLlmProxyEndpointGroups(String apiId, ExecutionContext executionContext);

	/**
	 * Applies a change to one endpoint group of the api.
	 */
	LlmProxyEndpointGroup changeLlmProxyEndpointGroup(
		String apiId,
		String endpointGroupName,
		LlmProxyEndpointGroupChange change,
		ExecutionContext executionContext,
		String userId
	);

	/**
	 * Deletes the APIM api.
	 */
	void deleteApi(String apiId, ExecutionContext executionContext, String userId);

	/**
	 * The result carries only the new plan id. planSecurityConfiguration gives the JSON string
	 * form of a plan's security.
	 */
	CreatedPlan createPlan(String apiId, CreatePlanCommand command, ExecutionContext executionContext, String userId);

	/**
	 * The plan's security configuration as a JSON string.
	 */
	String planSecurityConfiguration(LlmProxyPlanSecurity security);

	/**
	 * Each lifecycle step is a separate call taking the api id, execution context and acting user
	 * id. None returns a value, so a failure can only surface as an exception.
	 */
	void setVisibilityPublic(String apiId, ExecutionContext executionContext, String userId);

	/**
	 * Starting and deploying are separate calls. This one does not deploy.
	 */
	void startApi(String apiId, ExecutionContext executionContext, String userId);

	/**
	 * Sets the given tag ids on the api.
	 */
	void updateApiTags(String apiId, List<String> tagIds, ExecutionContext executionContext, String userId);

	/**
	 * Deploys the api. Visibility and start are set through their own calls, not here.
	 */
	void deployApi(String apiId, ExecutionContext executionContext, String userId);

	/**
	 * Writes the API-level flows and the flow execution of the api.
	 */
	void updateApiFlows(
		String apiId,
		@Nullable JsonNode commonFlows,
		@Nullable JsonNode flowExecution,
		ExecutionContext executionContext,
		String userId
	);

	/**
	 * Writes the flows of one plan of the api.
	 */
	void updatePlanFlows(
		String apiId,
		String planId,
		@Nullable JsonNode flows,
		ExecutionContext executionContext,
		String userId
	);

	/// Snapshot of an api's endpoint groups.
	record EndpointGroupsSnapshot(String apiId, String endpointGroups) {}

	/// The created APIM api id.
	record CreatedApi(String apiId) {}

	/// The created APIM plan id.
	record CreatedPlan(String planId) {}
}
