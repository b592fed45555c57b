package com.mineza.gamma.module.aim.core.deployable.domain_service;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableKind;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.ApimDeployablePort;

import io.gravitee.apim.core.DomainService;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of the {@link DeployableKindExtension}s, resolving the one that owns a targeted
 * deployable's kind.
 *
 * <p>Callers fan out through this service rather than mapping kinds themselves. An API whose kind
 * {@link ApimDeployablePort#kindOf} cannot resolve, and any kind with no registered extension,
 * resolve to a pass-through extension that applies no kind-specific handling.
 */
@DomainService
public class DeployableKindExtensionsDomainService {

	/** Pass-through for an API with no resolvable kind, or a kind with no extension. */
	private static final DeployableKindExtension NONE = () -> null;

	private final ApimDeployablePort apimDeployablePort;
	/**
	 * EnumMap rejects a null key, so an extension whose kind() returns null throws
	 * NullPointerException during construction.
	 */
	private final Map<DeployableKind, DeployableKindExtension> byKind = new EnumMap<>(DeployableKind.class);

	public DeployableKindExtensionsDomainService(ApimDeployablePort apimDeployablePort, List<DeployableKindExtension> extensions) {
		this.apimDeployablePort = apimDeployablePort;
		for (var extension : extensions) {
			// Duplicate kinds fail at construction, so the order of the extensions list never
			// decides which extension wins.
			if (byKind.putIfAbsent(extension.kind(), extension) != null) {
				throw new IllegalStateException("Two extensions for deployables of kind " + extension.kind());
			}
		}
	}

	/** The extension for the API's kind, or the pass-through when the kind is not resolved. */
	public DeployableKindExtension forApi(String apiId, ExecutionContext executionContext) {
		// An empty Optional from kindOf resolves to the pass-through instead of failing, so
		// callers always get an extension to call.
		return apimDeployablePort.kindOf(apiId, executionContext).map(this::forKind).orElse(NONE);
	}

	/** The extension for the kind, or the pass-through when none is registered. */
	public DeployableKindExtension forKind(DeployableKind kind) {
		return byKind.getOrDefault(kind, NONE);
	}
}
