/*
 * Describes how the platform connects to an upstream MCP server: an endpoint URI, a transport and
 * an optional auth block, held in a mutable Jackson bean with OpenAPI schema and Bean Validation
 * annotations. Values are set through the no-argument constructor plus setters, through the
 * two-argument constructor for the required fields, or through fluent methods that return this for
 * chaining. The @NotNull and @Valid constraints on the getters are checked only when a validator
 * runs, so construction itself accepts null.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.net.URI;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * How the platform reaches the upstream MCP server
 */
@Schema(name = "AimCatalogMcpServerConnection", description = "How the platform reaches the upstream MCP server")

public class AimCatalogMcpServerConnection {

  private URI endpoint;

  private AimCatalogMcpServerTransport transport;

  @Nullable
  private AimCatalogMcpServerAuth auth;

  /**
   * Constructor
   */
  public AimCatalogMcpServerConnection() {
  }

  /**
   * Constructor with required parameters
   */
  public AimCatalogMcpServerConnection(URI endpoint, AimCatalogMcpServerTransport transport) {
    // There is no null check here; a null endpoint or transport is caught only when the getters
    // are validated.
    this.endpoint = endpoint;
    this.transport = transport;
  }

  /**
   * Assigns the value and returns the same instance so that calls can be chained, for example new
   * AimCatalogMcpServerConnection().endpoint(uri).transport(t).
   */
  public AimCatalogMcpServerConnection endpoint(URI endpoint) {
    this.endpoint = endpoint;
    return this;
  }

  /**
   * URL of the upstream MCP server, http or https
   * @return endpoint
   */
  @NotNull @Valid 
  @Schema(name = "endpoint", description = "URL of the upstream MCP server, http or https", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("endpoint")
  public URI getEndpoint() {
    return endpoint;
  }

  public void setEndpoint(URI endpoint) {
    this.endpoint = endpoint;
  }

  public AimCatalogMcpServerConnection transport(AimCatalogMcpServerTransport transport) {
    this.transport = transport;
    return this;
  }

  /**
   * Get transport
   * @return transport
   */
  @NotNull @Valid 
  @Schema(name = "transport", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("transport")
  public AimCatalogMcpServerTransport getTransport() {
    return transport;
  }

  public void setTransport(AimCatalogMcpServerTransport transport) {
    this.transport = transport;
  }

  public AimCatalogMcpServerConnection auth(AimCatalogMcpServerAuth auth) {
    this.auth = auth;
    return this;
  }

  /**
   * Get auth
   * @return auth
   */
  @Valid 
  @Schema(name = "auth", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("auth")
  public AimCatalogMcpServerAuth getAuth() {
    return auth;
  }

  public void setAuth(AimCatalogMcpServerAuth auth) {
    this.auth = auth;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing with getClass rather than instanceof means an instance of a subclass never equals
    // a plain instance, even when the fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AimCatalogMcpServerConnection aimCatalogMcpServerConnection = (AimCatalogMcpServerConnection) o;
    // Compares all three fields with null-safe equality, so two connections without auth are equal
    // when their endpoint and transport match.
    return Objects.equals(this.endpoint, aimCatalogMcpServerConnection.endpoint) &&
        Objects.equals(this.transport, aimCatalogMcpServerConnection.transport) &&
        Objects.equals(this.auth, aimCatalogMcpServerConnection.auth);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, which keeps the equals and hashCode
    // contract.
    return Objects.hash(endpoint, transport, auth);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class AimCatalogMcpServerConnection {\n");
    sb.append("    endpoint: ").append(toIndentedString(endpoint)).append("\n");
    sb.append("    transport: ").append(toIndentedString(transport)).append("\n");
    sb.append("    auth: ").append(toIndentedString(auth)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Prints the literal null for unset fields, such as a missing auth, instead of throwing.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
