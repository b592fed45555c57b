/*
 * Describes an identity provider of type GENERIC for an MCP proxy spec: where tokens are
 * introspected, which HTTP method is used for that, and the client credentials that go with it.
 * Each fluent method stores its argument as given and returns the same instance, so a provider is
 * built by chaining calls. Jackson writes the values under the names on the annotated getters. The
 * Bean Validation constraints on the fields take effect only when a validator checks the object.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import java.net.URI;

public class AimMcpProxyGenericIdentityProvider extends AimMcpProxyIdentityProvider {

    @NotBlank private String name;
    private URI issuerUrl;
    @NotBlank private String introspectionEndpoint;
    @NotNull private IntrospectionEndpointMethodEnum introspectionEndpointMethod = IntrospectionEndpointMethodEnum.GET;
    @NotBlank private String clientId;
    /**
     * Unlike clientId, the secret and the user-info endpoint carry no constraint and may stay
     * null.
     */
    private String clientSecret;
    private String userInfoEndpoint;

    @Override
    public String getType() {
        // Must equal the GENERIC name under which this class is registered in the base class's
        // subtype list, because that property selects this class when JSON is read.
        return "GENERIC";
    }

    public AimMcpProxyGenericIdentityProvider name(String name) {
        this.name = name;
        return this;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    public AimMcpProxyGenericIdentityProvider issuerUrl(URI issuerUrl) {
        this.issuerUrl = issuerUrl;
        return this;
    }

    @JsonProperty("issuerUrl")
    public URI getIssuerUrl() {
        return issuerUrl;
    }

    public AimMcpProxyGenericIdentityProvider introspectionEndpoint(String introspectionEndpoint) {
        this.introspectionEndpoint = introspectionEndpoint;
        return this;
    }

    @JsonProperty("introspectionEndpoint")
    public String getIntrospectionEndpoint() {
        return introspectionEndpoint;
    }

    public AimMcpProxyGenericIdentityProvider introspectionEndpointMethod(IntrospectionEndpointMethodEnum introspectionEndpointMethod) {
        this.introspectionEndpointMethod = introspectionEndpointMethod;
        return this;
    }

    @JsonProperty("introspectionEndpointMethod")
    public IntrospectionEndpointMethodEnum getIntrospectionEndpointMethod() {
        return introspectionEndpointMethod;
    }

    public AimMcpProxyGenericIdentityProvider clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    @JsonProperty("clientId")
    public String getClientId() {
        return clientId;
    }

    public AimMcpProxyGenericIdentityProvider clientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    @JsonProperty("clientSecret")
    public String getClientSecret() {
        return clientSecret;
    }

    public AimMcpProxyGenericIdentityProvider userInfoEndpoint(String userInfoEndpoint) {
        this.userInfoEndpoint = userInfoEndpoint;
        return this;
    }

    @JsonProperty("userInfoEndpoint")
    public String getUserInfoEndpoint() {
        return userInfoEndpoint;
    }

    public enum IntrospectionEndpointMethodEnum {
        GET,
        POST;

        @JsonValue
        public String getValue() {
            return name();
        }

        @JsonCreator
        public static IntrospectionEndpointMethodEnum fromValue(String value) {
            // valueOf matches the exact constant name, so "POST" binds but "post" or any other
            // text throws IllegalArgumentException, and deserialization fails.
            return valueOf(value);
        }
    }
}
