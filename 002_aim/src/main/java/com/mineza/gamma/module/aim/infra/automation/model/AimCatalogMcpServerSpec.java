package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Specification of an upstream MCP server registered in the AI Catalog. `entityId` is declared by the author and validated against the Gamma entity id grammar — it is never repaired or re-slugged. Tools, prompts and resources are discovered by the platform and reported in the state only. 
 */
@Schema(name = "AimCatalogMcpServerSpec", description = "Specification of an upstream MCP server registered in the AI Catalog. `entityId` is declared by the author and validated against the Gamma entity id grammar — it is never repaired or re-slugged. Tools, prompts and resources are discovered by the platform and reported in the state only. ")

public class AimCatalogMcpServerSpec {

  /**
   * The hrid pattern needs at least three characters, with an alphanumeric first and last
   * character. "a-b" passes, while "ab", "a-" and "-ab" fail. At most 256 characters.
   */
  private String hrid;

  /**
   * The entityId pattern needs "mcp-server" followed by at least one lowercase segment.
   * "mcp-server.weather" and "mcp-server.a.b" pass, while "mcp-server", "mcp-server.Weather" and
   * "mcp-server..x" fail. At most 255 characters, one fewer than hrid.
   */
  private String entityId;

  /**
   * Description is optional and is the only field not set by the required-parameters constructor.
   */
  @Nullable
  private String description;

  private AimCatalogMcpServerConnection connection;

  /**
   * Constructor
   */
  public AimCatalogMcpServerSpec() {
  }

  /**
   * Constructor with required parameters
   */
  public AimCatalogMcpServerSpec(String hrid, String entityId, AimCatalogMcpServerConnection connection) {
    // Description stays null here. Validation of hrid, entityId and connection happens only when
    // bean validation runs, not in this constructor.
    this.hrid = hrid;
    this.entityId = entityId;
    this.connection = connection;
  }

  public AimCatalogMcpServerSpec hrid(String hrid) {
    this.hrid = hrid;
    return this;
  }

  /**
   * A unique human readable id identifying this resource
   * @return hrid
   */
  @NotNull @Pattern(regexp = "^[a-zA-Z0-9][a-zA-Z0-9_-]+[a-zA-Z0-9]$") @Size(max = 256) 
  @Schema(name = "hrid", description = "A unique human readable id identifying this resource", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("hrid")
  public String getHrid() {
    return hrid;
  }

  public void setHrid(String hrid) {
    this.hrid = hrid;
  }

  public AimCatalogMcpServerSpec entityId(String entityId) {
    this.entityId = entityId;
    return this;
  }

  /**
   * Stable catalog identity of the server: lowercase, dot-separated segments, first segment `mcp-server`. Policies name the server by the `authPolicyRef` the state derives from it. Validated, never repaired: an invalid value, or a value already used by another server of the environment, is rejected. Immutable once the server exists — declaring a different value is rejected rather than applied, since nothing re-points the policies naming the old reference. Delete the server and declare it again to give it another identity. 
   * @return entityId
   */
  @NotNull @Pattern(regexp = "^mcp-server\\.[a-z0-9_-]+(\\.[a-z0-9_-]+)*$") @Size(max = 255) 
  @Schema(name = "entityId", description = "Stable catalog identity of the server: lowercase, dot-separated segments, first segment `mcp-server`. Policies name the server by the `authPolicyRef` the state derives from it. Validated, never repaired: an invalid value, or a value already used by another server of the environment, is rejected. Immutable once the server exists — declaring a different value is rejected rather than applied, since nothing re-points the policies naming the old reference. Delete the server and declare it again to give it another identity. ", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("entityId")
  public String getEntityId() {
    return entityId;
  }

  public void setEntityId(String entityId) {
    this.entityId = entityId;
  }

  public AimCatalogMcpServerSpec description(String description) {
    this.description = description;
    return this;
  }

  /**
   * Human description shown in the Catalog
   * @return description
   */
  
  @Schema(name = "description", description = "Human description shown in the Catalog", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public AimCatalogMcpServerSpec connection(AimCatalogMcpServerConnection connection) {
    this.connection = connection;
    return this;
  }

  /**
   * Get connection
   * @return connection
   */
  @NotNull @Valid 
  @Schema(name = "connection", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("connection")
  public AimCatalogMcpServerConnection getConnection() {
    return connection;
  }

  public void setConnection(AimCatalogMcpServerConnection connection) {
    this.connection = connection;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // Equality covers all four fields. Connection is compared through its own equals, so it
    // includes endpoint, transport and auth.
    AimCatalogMcpServerSpec aimCatalogMcpServerSpec = (AimCatalogMcpServerSpec) o;
    return Objects.equals(this.hrid, aimCatalogMcpServerSpec.hrid) &&
        Objects.equals(this.entityId, aimCatalogMcpServerSpec.entityId) &&
        Objects.equals(this.description, aimCatalogMcpServerSpec.description) &&
        Objects.equals(this.connection, aimCatalogMcpServerSpec.connection);
  }

  @Override
  public int hashCode() {
    return Objects.hash(hrid, entityId, description, connection);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class AimCatalogMcpServerSpec {\n");
    sb.append("    hrid: ").append(toIndentedString(hrid)).append("\n");
    sb.append("    entityId: ").append(toIndentedString(entityId)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    sb.append("    connection: ").append(toIndentedString(connection)).append("\n");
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
    // Re-indents multi-line nested output, such as the connection's toString, by four spaces so it
    // nests under its field name.
    return o.toString().replace("\n", "\n    ");
  }
}
