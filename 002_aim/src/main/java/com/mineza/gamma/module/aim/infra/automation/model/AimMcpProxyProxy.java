package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.net.URI;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * What a &#x60;PROXY&#x60; fronts: one upstream MCP server and the credential the gateway presents to it. Required when &#x60;mode&#x60; is &#x60;PROXY&#x60;, rejected otherwise. 
 */
@Schema(name = "AimMcpProxyProxy", description = "What a `PROXY` fronts: one upstream MCP server and the credential the gateway presents to it. Required when `mode` is `PROXY`, rejected otherwise. ")


public class AimMcpProxyProxy {

  /**
   * Null is allowed at this level; only bean validation on getServerUrl rejects it.
   */
  private URI serverUrl;

  private @Nullable AimMcpProxyUpstreamAuth upstreamAuth;

  public AimMcpProxyProxy() {
  }

  /**
   * Sets only the required URL; upstreamAuth stays null until set.
   */
  public AimMcpProxyProxy(URI serverUrl) {
    this.serverUrl = serverUrl;
  }

  public AimMcpProxyProxy serverUrl(URI serverUrl) {
    this.serverUrl = serverUrl;
    return this;
  }

  /**
   * URL of the upstream MCP server, http or https; the gateway reaches it at runtime
   * @return serverUrl
   */
  @NotNull @Valid 
  @Schema(name = "serverUrl", description = "URL of the upstream MCP server, http or https; the gateway reaches it at runtime", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("serverUrl")
  public URI getServerUrl() {
    return serverUrl;
  }

  public void setServerUrl(URI serverUrl) {
    this.serverUrl = serverUrl;
  }

  public AimMcpProxyProxy upstreamAuth(AimMcpProxyUpstreamAuth upstreamAuth) {
    this.upstreamAuth = upstreamAuth;
    return this;
  }

  /**
   * Get upstreamAuth
   * @return upstreamAuth
   */
  @Valid 
  @Schema(name = "upstreamAuth", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("upstreamAuth")
  public AimMcpProxyUpstreamAuth getUpstreamAuth() {
    return upstreamAuth;
  }

  public void setUpstreamAuth(AimMcpProxyUpstreamAuth upstreamAuth) {
    this.upstreamAuth = upstreamAuth;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AimMcpProxyProxy aimMcpProxyProxy = (AimMcpProxyProxy) o;
    return Objects.equals(this.serverUrl, aimMcpProxyProxy.serverUrl) &&
        Objects.equals(this.upstreamAuth, aimMcpProxyProxy.upstreamAuth);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so changing either after the proxy is used as a hash key
    // changes its hash.
    return Objects.hash(serverUrl, upstreamAuth);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class AimMcpProxyProxy {\n");
    sb.append("    serverUrl: ").append(toIndentedString(serverUrl)).append("\n");
    sb.append("    upstreamAuth: ").append(toIndentedString(upstreamAuth)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
