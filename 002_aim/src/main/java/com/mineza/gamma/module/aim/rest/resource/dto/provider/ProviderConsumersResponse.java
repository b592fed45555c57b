/*
 * Lists a provider's consumers. Entries in data pair each consumer with model names, while entries
 * in deployedOnly carry only an id and a name.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.provider;

import java.util.List;

public record ProviderConsumersResponse(
    List<Consumer> data,
    List<DeployedConsumer> deployedOnly) {

    public record Consumer(String id, String name, List<String> models) {
    }

    public record DeployedConsumer(String id, String name) {
    }
}
