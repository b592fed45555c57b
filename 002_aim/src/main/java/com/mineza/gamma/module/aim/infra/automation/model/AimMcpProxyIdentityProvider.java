/*
 * Root of the identity provider hierarchy; when JSON is read, the "type" property picks the
 * concrete class.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** An OAuth2 identity provider that plans name, told apart by its {@code type}. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = AimMcpProxyGraviteeAmIdentityProvider.class, name = "GRAVITEE_AM"),
    @JsonSubTypes.Type(value = AimMcpProxyGenericIdentityProvider.class, name = "GENERIC"),
    @JsonSubTypes.Type(value = AimMcpProxyAuth0IdentityProvider.class, name = "AUTH0")
})
public abstract class AimMcpProxyIdentityProvider {

    // Under EXISTING_PROPERTY, each subclass writes "type" from this getter, so its value must
    // match the subclass's name in the list above for the output to read back as the same class.
    @JsonProperty("type")
    public abstract String getType();
}
