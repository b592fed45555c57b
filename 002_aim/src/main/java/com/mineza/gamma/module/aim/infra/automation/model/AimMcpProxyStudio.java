package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * What a &#x60;STUDIO&#x60; exposes: tools picked from catalog MCP servers of the environment, the credential the gateway presents to each of those servers, and whether the platform&#39;s fine-grained authorization runs on tool calls. Tools converge as a set — adding, removing or re-aliasing one replaces the studio&#39;s tool surface — and &#x60;upstreamAuth&#x60; converges per server. 
 */
@Schema(name = "AimMcpProxyStudio", description = "What a `STUDIO` exposes: tools picked from catalog MCP servers of the environment, the credential the gateway presents to each of those servers, and whether the platform's fine-grained authorization runs on tool calls. Tools converge as a set — adding, removing or re-aliasing one replaces the studio's tool surface — and `upstreamAuth` converges per server. ")


public class AimMcpProxyStudio {

  @Valid
  private List<@Valid AimMcpProxyStudioTool> tools = new ArrayList<>();

  @Valid
  private List<@Valid AimMcpProxyStudioUpstreamAuth> upstreamAuth = new ArrayList<>();

  private Boolean enableFGA = false;

  public AimMcpProxyStudio() {
  }

  /**
   * Takes the two required lists, stored as passed rather than copied; enableFGA keeps its false
   * default.
   */
  public AimMcpProxyStudio(List<@Valid AimMcpProxyStudioTool> tools, List<@Valid AimMcpProxyStudioUpstreamAuth> upstreamAuth) {
    this.tools = tools;
    this.upstreamAuth = upstreamAuth;
  }

  public AimMcpProxyStudio tools(List<@Valid AimMcpProxyStudioTool> tools) {
    this.tools = tools;
    return this;
  }

  public AimMcpProxyStudio addToolsItem(AimMcpProxyStudioTool toolsItem) {
    // Rebuilds the list if tools(null) or setTools(null) left it null.
    if (this.tools == null) {
      this.tools = new ArrayList<>();
    }
    this.tools.add(toolsItem);
    return this;
  }

  /**
   * The tools the studio exposes, each named by the catalog server it comes from and its runtime name. Every server named here needs an &#x60;upstreamAuth&#x60; entry. On a studio created with a &#x60;GRAVITEE_AM&#x60; provider, a tool added after creation is served but not registered as a scope on the Access Management domain; the apply reports it as a warning. 
   * @return tools
   */
  @NotNull @Valid @Size(min = 1) 
  @Schema(name = "tools", description = "The tools the studio exposes, each named by the catalog server it comes from and its runtime name. Every server named here needs an `upstreamAuth` entry. On a studio created with a `GRAVITEE_AM` provider, a tool added after creation is served but not registered as a scope on the Access Management domain; the apply reports it as a warning. ", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("tools")
  public List<@Valid AimMcpProxyStudioTool> getTools() {
    return tools;
  }

  public void setTools(List<@Valid AimMcpProxyStudioTool> tools) {
    this.tools = tools;
  }

  public AimMcpProxyStudio upstreamAuth(List<@Valid AimMcpProxyStudioUpstreamAuth> upstreamAuth) {
    this.upstreamAuth = upstreamAuth;
    return this;
  }

  public AimMcpProxyStudio addUpstreamAuthItem(AimMcpProxyStudioUpstreamAuth upstreamAuthItem) {
    // Same null guard as addToolsItem, for a list nulled through upstreamAuth or setUpstreamAuth.
    if (this.upstreamAuth == null) {
      this.upstreamAuth = new ArrayList<>();
    }
    this.upstreamAuth.add(upstreamAuthItem);
    return this;
  }

  /**
   * One entry per catalog server a tool comes from: the credential the gateway presents to that server, stored verbatim and never returned, &#x60;type: NONE&#x60; to say the server needs none, or &#x60;type: PASSTHROUGH&#x60; to forward the caller&#39;s own credential to it. Nothing is inferred from the credential the catalog synced the server with. An entry for a server no tool uses, a server without an entry, or two entries for one server are rejected. 
   * @return upstreamAuth
   */
  @NotNull @Valid 
  @Schema(name = "upstreamAuth", description = "One entry per catalog server a tool comes from: the credential the gateway presents to that server, stored verbatim and never returned, `type: NONE` to say the server needs none, or `type: PASSTHROUGH` to forward the caller's own credential to it. Nothing is inferred from the credential the catalog synced the server with. An entry for a server no tool uses, a server without an entry, or two entries for one server are rejected. ", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("upstreamAuth")
  public List<@Valid AimMcpProxyStudioUpstreamAuth> getUpstreamAuth() {
    return upstreamAuth;
  }

  public void setUpstreamAuth(List<@Valid AimMcpProxyStudioUpstreamAuth> upstreamAuth) {
    this.upstreamAuth = upstreamAuth;
  }

  public AimMcpProxyStudio enableFGA(Boolean enableFGA) {
    this.enableFGA = enableFGA;
    return this;
  }

  /**
   * Inserts the platform's fine-grained authorization flow, which runs the &#x60;authz-pep&#x60; policy on &#x60;tools/call&#x60; with the called tool as the resource, named by its &#x60;authPolicyRef&#x60; in the state&#39;s &#x60;tools&#x60;, an alias resolved to the tool it renames; &#x60;false&#x60; removes it. That flow belongs to the platform: &#x60;flows&#x60; may not carry an &#x60;authz-pep&#x60; step themselves, and the state reports the declared flows without it. 
   * @return enableFGA
   */
  
  @Schema(name = "enableFGA", description = "Inserts the platform's fine-grained authorization flow, which runs the `authz-pep` policy on `tools/call` with the called tool as the resource, named by its `authPolicyRef` in the state's `tools`, an alias resolved to the tool it renames; `false` removes it. That flow belongs to the platform: `flows` may not carry an `authz-pep` step themselves, and the state reports the declared flows without it. ", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("enableFGA")
  public Boolean getEnableFGA() {
    return enableFGA;
  }

  public void setEnableFGA(Boolean enableFGA) {
    this.enableFGA = enableFGA;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AimMcpProxyStudio aimMcpProxyStudio = (AimMcpProxyStudio) o;
    // Both lists compare in order. The same tools or credentials listed in a different order
    // therefore make two studios unequal, even though tools converge as a set.
    return Objects.equals(this.tools, aimMcpProxyStudio.tools) &&
        Objects.equals(this.upstreamAuth, aimMcpProxyStudio.upstreamAuth) &&
        Objects.equals(this.enableFGA, aimMcpProxyStudio.enableFGA);
  }

  @Override
  public int hashCode() {
    // Kept on the same three fields as equals; changing either list after the studio is used as a
    // hash key changes its hash.
    return Objects.hash(tools, upstreamAuth, enableFGA);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class AimMcpProxyStudio {\n");
    sb.append("    tools: ").append(toIndentedString(tools)).append("\n");
    sb.append("    upstreamAuth: ").append(toIndentedString(upstreamAuth)).append("\n");
    sb.append("    enableFGA: ").append(toIndentedString(enableFGA)).append("\n");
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
