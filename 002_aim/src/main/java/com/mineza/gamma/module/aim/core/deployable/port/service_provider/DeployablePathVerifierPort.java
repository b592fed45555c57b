package com.mineza.gamma.module.aim.core.deployable.port.service_provider;

import com.mineza.gamma.module.aim.core.deployable.model.PathToVerify;
import com.mineza.gamma.module.aim.core.deployable.model.PathVerificationResult;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Verifies the paths of a deployable. */
public interface DeployablePathVerifierPort {
  /** Verifies {@code paths}, optionally in the context of the existing API {@code apiId}. */
  PathVerificationResult verify(@Nullable String apiId, List<PathToVerify> paths);
}
