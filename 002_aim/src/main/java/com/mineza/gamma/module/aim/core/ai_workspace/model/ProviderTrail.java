/*
 * Holds a provider's models and governance as the audit keeps them; parametersOverride may be
 * null.
 */
package com.mineza.gamma.module.aim.core.ai_workspace.model;

import com.mineza.gamma.module.aim.core.llm.model.ModelGovernance;
import java.util.List;
import org.jspecify.annotations.Nullable;

/** What the audit trail keeps of a provider. */
public record ProviderTrail(List<ModelTrail> models, ModelGovernance governance) {
    public record ModelTrail(String name, List<String> aliases, @Nullable String parametersOverride) {}
}
