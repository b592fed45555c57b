/*
 * Lists Azure Foundry model deployments for the core discovery port by handing the source's
 * coordinates and a bearer token to the catalog client. The client's candidates are then converted
 * into core import candidates.
 */
package com.mineza.gamma.module.aim.infra.adapter.source;

import com.mineza.gamma.module.aim.catalog.imports.AzureFoundryClient;
import com.mineza.gamma.module.aim.core.source.model.AzureFoundrySourceDef;
import com.mineza.gamma.module.aim.core.source.model.ModelImportCandidate;
import com.mineza.gamma.module.aim.core.source.port.service_provider.AzureModelDiscovery;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class AzureModelDiscoveryAdapter implements AzureModelDiscovery {

    private final AzureFoundryClient azureFoundryClient;

    @Override
    public List<ModelImportCandidate> listDeployments(AzureFoundrySourceDef source, String bearerToken) {
        // Copies only subscription, resource group, account name and API version into a new
        // definition, and passes the inference endpoint as null, so the client call receives no
        // endpoint.
        var catalogDef = new com.mineza.gamma.module.aim.core.source.model.AzureFoundrySourceDef(
                source.subscriptionId(), source.resourceGroup(), source.accountName(), source.apiVersion(), null);
        // Each client candidate goes through SourceImportMappers.toCore, and Stream.toList gives
        // the caller an unmodifiable list.
        return azureFoundryClient.listDeployments(catalogDef, bearerToken).stream()
                .map(SourceImportMappers::toCore)
                .toList();
    }
}
