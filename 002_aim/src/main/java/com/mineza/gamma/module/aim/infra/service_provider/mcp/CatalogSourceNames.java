package com.mineza.gamma.module.aim.infra.service_provider.mcp;

import com.mineza.gamma.module.aim.core.source.model.AimWorkflowSourceDef;
import com.mineza.gamma.module.aim.core.source.model.ApimApiSourceDef;
import com.mineza.gamma.module.aim.core.source.model.AzureFoundrySourceDef;
import com.mineza.gamma.module.aim.core.source.model.LlmProviderSourceDef;
import com.mineza.gamma.module.aim.core.source.model.ManualSourceDef;
import com.mineza.gamma.module.aim.core.source.model.McpGatewaySourceDef;
import com.mineza.gamma.module.aim.core.source.model.McpRegistrySourceDef;
import com.mineza.gamma.module.aim.core.source.model.SourceDefinition;

/**
 * A catalog source's name taken from its typed definition - the value a catalog {@code SourceRef}
 * is addressed by. An exhaustive switch, so a new {@link SourceDefinition} type fails compilation
 * here until its name field is resolved.
 */
public final class CatalogSourceNames {

    /**
     * Static helper only, so it has no instances.
     */
    private CatalogSourceNames() {}

    public static String nameOf(SourceDefinition definition) {
        // A null definition throws NullPointerException, because this pattern switch has no null
        // case.
        return switch (definition) {
            case ManualSourceDef def -> def.name();
            case McpRegistrySourceDef def -> def.name();
            case McpGatewaySourceDef def -> def.name();
            case LlmProviderSourceDef def -> def.name();
            // API sources are addressed by their apiName and Azure Foundry sources by their
            // accountName. Changing either field changes how existing exports resolve.
            case ApimApiSourceDef def -> def.apiName();
            case AimWorkflowSourceDef def -> def.name();
            case AzureFoundrySourceDef def -> def.accountName();
        };
    }
}
