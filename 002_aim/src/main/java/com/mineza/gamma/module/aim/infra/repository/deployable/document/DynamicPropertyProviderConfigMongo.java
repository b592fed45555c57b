/*
 * Stores a dynamic-property-provider configuration keyed by API id, with the enabled flag copied
 * to the top level beside the embedded configuration.
 */
package com.mineza.gamma.module.aim.infra.repository.deployable.document;

import com.mineza.gamma.module.aim.core.deployable.model.DynamicPropertyProviderConfig;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One document per API: the API id is the document id, enabled is a top-level field so the
 * enabled providers can be queried, and the settings are embedded as they are.
 */
@Document("aim_dynamic_property_providers")
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class DynamicPropertyProviderConfigMongo {

    @Id
    private String apiId;

    private boolean enabled;

    private DynamicPropertyProviderConfig config;

    public static DynamicPropertyProviderConfigMongo fromDomain(String apiId, DynamicPropertyProviderConfig config) {
        return new DynamicPropertyProviderConfigMongo(apiId, config.enabled(), config);
    }

    public DynamicPropertyProviderConfig toDomain() {
        return config;
    }
}
