/*
 * Converts sources between the core Source record with a string id and the CatalogSource storage
 * record with a UUID id. Kind, environment, organization and both dates are copied unchanged. The
 * definition goes through a switch on its concrete subtype, which builds a new record of that
 * subtype with the same fields, and an LLM provider definition also gets a rebuilt auth method.
 * toCatalog and toCore each call the matching definition helper; both helpers are public and
 * return null for a null definition.
 */
package com.mineza.gamma.module.aim.infra.adapter.source;

import com.mineza.gamma.module.aim.core.source.model.AuthMethod;
import com.mineza.gamma.module.aim.catalog.model.CatalogSource;
import com.mineza.gamma.module.aim.core.source.model.SourceDefinition;
import com.mineza.gamma.module.aim.core.source.model.AimWorkflowSourceDef;
import com.mineza.gamma.module.aim.core.source.model.ApimApiSourceDef;
import com.mineza.gamma.module.aim.core.source.model.AzureFoundrySourceDef;
import com.mineza.gamma.module.aim.core.source.model.LlmProviderSourceDef;
import com.mineza.gamma.module.aim.core.source.model.ManualSourceDef;
import com.mineza.gamma.module.aim.core.source.model.McpGatewaySourceDef;
import com.mineza.gamma.module.aim.core.source.model.McpRegistrySourceDef;
import com.mineza.gamma.module.aim.core.source.model.Source;

import java.util.UUID;

/**
 * Converts between the source core model ({@link Source}) and the catalog
 * storage model ({@link CatalogSource}) field by field.
 * <p>
 * For the definition the mapping dispatches on the concrete subtype.
 */
public final class SourceAdapter {

    /**
     * The only instance, because the constructor is private; it is stateless and shared.
     */
    public static final SourceAdapter INSTANCE = new SourceAdapter();

    private SourceAdapter() {}

    /** Core → catalog storage projection. */
    public CatalogSource toCatalog(Source source) {
        // A malformed id string makes UUID.fromString throw IllegalArgumentException, so no
        // half-built record is returned.
        return new CatalogSource(
                UUID.fromString(source.id()),
                source.sourceKind(),
                source.environmentId(),
                source.organizationId(),
                source.creationDate(),
                source.updateDate(),
                toCatalogDefinition(source.definition()));
    }

    /** Catalog storage projection → core. */
    public Source toCore(CatalogSource source) {
        // UUID.toString yields the lowercase canonical form, so an id stored from "ABC…" in
        // uppercase comes back in lowercase after a round trip.
        return new Source(
                source.id().toString(),
                source.sourceKind(),
                source.environmentId(),
                source.organizationId(),
                source.creationDate(),
                source.updateDate(),
                toCoreDefinition(source.definition()));
    }

    public SourceDefinition toCatalogDefinition(com.mineza.gamma.module.aim.core.source.model.SourceDefinition def) {
        // A pattern switch on a null selector throws NullPointerException, so this guard is what
        // lets an absent definition map to null.
        if (def == null) return null;
        // The switch has no default, so it compiles only because these seven cases cover the
        // sealed definition type; adding a new subtype breaks compilation here until a case is
        // added.
        return switch (def) {
            case ManualSourceDef d -> new com.mineza.gamma.module.aim.core.source.model.ManualSourceDef(d.name());
            case McpRegistrySourceDef d -> new com.mineza.gamma.module.aim.core.source.model.McpRegistrySourceDef(
                    d.name(), d.registryUrl(), d.authType());
            case McpGatewaySourceDef d -> new com.mineza.gamma.module.aim.core.source.model.McpGatewaySourceDef(d.name());
            // The nested auth method is rebuilt through its own helper, which keeps a null auth
            // method null.
            case LlmProviderSourceDef d -> new com.mineza.gamma.module.aim.core.source.model.LlmProviderSourceDef(
                    d.name(), d.baseUrl(), d.format(), toCatalogAuthMethod(d.authMethod()));
            case ApimApiSourceDef d -> new com.mineza.gamma.module.aim.core.source.model.ApimApiSourceDef(
                    d.apiId(), d.apiName(), d.configuration());
            // All five Azure fields, including the inference endpoint, are carried across.
            case AzureFoundrySourceDef d -> new com.mineza.gamma.module.aim.core.source.model.AzureFoundrySourceDef(
                    d.subscriptionId(), d.resourceGroup(), d.accountName(), d.apiVersion(), d.inferenceEndpoint());
            case AimWorkflowSourceDef d -> new com.mineza.gamma.module.aim.core.source.model.AimWorkflowSourceDef(d.name());
        };
    }

    public com.mineza.gamma.module.aim.core.source.model.SourceDefinition toCoreDefinition(SourceDefinition def) {
        if (def == null) return null;
        // This mirrors toCatalogDefinition case for case, so a new definition subtype needs a
        // branch in both switches.
        return switch (def) {
            case com.mineza.gamma.module.aim.core.source.model.ManualSourceDef d ->
                new ManualSourceDef(d.name());
            case com.mineza.gamma.module.aim.core.source.model.McpRegistrySourceDef d ->
                new McpRegistrySourceDef(d.name(), d.registryUrl(), d.authType());
            case com.mineza.gamma.module.aim.core.source.model.McpGatewaySourceDef d ->
                new McpGatewaySourceDef(d.name());
            case com.mineza.gamma.module.aim.core.source.model.LlmProviderSourceDef d ->
                new LlmProviderSourceDef(d.name(), d.baseUrl(), d.format(), toCoreAuthMethod(d.authMethod()));
            case com.mineza.gamma.module.aim.core.source.model.ApimApiSourceDef d ->
                new ApimApiSourceDef(d.apiId(), d.apiName(), d.configuration());
            case com.mineza.gamma.module.aim.core.source.model.AzureFoundrySourceDef d ->
                new AzureFoundrySourceDef(d.subscriptionId(), d.resourceGroup(), d.accountName(), d.apiVersion(), d.inferenceEndpoint());
            case com.mineza.gamma.module.aim.core.source.model.AimWorkflowSourceDef d ->
                new AimWorkflowSourceDef(d.name());
        };
    }

    private static AuthMethod toCatalogAuthMethod(com.mineza.gamma.module.aim.core.source.model.AuthMethod authMethod) {
        if (authMethod == null) return null;
        // The type is matched by enum constant name, and valueOf throws IllegalArgumentException
        // when no constant has that name; the header name is copied as is.
        return new AuthMethod(AuthMethod.Type.valueOf(authMethod.type().name()), authMethod.headerName());
    }

    private static com.mineza.gamma.module.aim.core.source.model.AuthMethod toCoreAuthMethod(AuthMethod authMethod) {
        if (authMethod == null) return null;
        // This mirrors toCatalogAuthMethod: the type is matched by constant name and the header
        // name is copied unchanged.
        return new com.mineza.gamma.module.aim.core.source.model.AuthMethod(
                com.mineza.gamma.module.aim.core.source.model.AuthMethod.Type.valueOf(authMethod.type().name()),
                authMethod.headerName());
    }
}
