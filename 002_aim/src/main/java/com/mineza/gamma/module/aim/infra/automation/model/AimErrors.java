/*
 * Collects the findings of an apply as two string lists, severe and warning, serialised by Jackson
 * and annotated with OpenAPI schema. Both lists start empty. They can be replaced whole through
 * the fluent or bean setters, or extended one item at a time through the add methods.
 */
package com.mineza.gamma.module.aim.infra.automation.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Findings about the applied spec
 */
@Schema(name = "AimErrors", description = "Findings about the applied spec")

public class AimErrors {

  /**
   * Starts as an empty mutable list so that addSevereItem can append without any setup; a setter
   * can still replace it with null.
   */
  @Valid 
  private List<String> severe = new ArrayList<>();

  @Valid 
  private List<String> warning = new ArrayList<>();

  /**
   * Replaces the list reference itself, so later addSevereItem calls append to that same list
   * object, which must therefore be mutable.
   */
  public AimErrors severe(List<String> severe) {
    this.severe = severe;
    return this;
  }

  /**
   * Recreates an empty list when a setter has left the field null, so adding after setSevere(null)
   * yields a one-element list.
   */
  public AimErrors addSevereItem(String severeItem) {
    if (this.severe == null) {
      this.severe = new ArrayList<>();
    }
    this.severe.add(severeItem);
    return this;
  }

  /**
   * Findings that prevented the apply; nothing was persisted
   * @return severe
   */
  
  @Schema(name = "severe", description = "Findings that prevented the apply; nothing was persisted", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("severe")
  public List<String> getSevere() {
    return severe;
  }

  public void setSevere(List<String> severe) {
    this.severe = severe;
  }

  public AimErrors warning(List<String> warning) {
    this.warning = warning;
    return this;
  }

  /**
   * Applies the same null recovery as addSevereItem, to the warning list.
   */
  public AimErrors addWarningItem(String warningItem) {
    if (this.warning == null) {
      this.warning = new ArrayList<>();
    }
    this.warning.add(warningItem);
    return this;
  }

  /**
   * Findings that did not prevent the apply
   * @return warning
   */
  
  @Schema(name = "warning", description = "Findings that did not prevent the apply", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("warning")
  public List<String> getWarning() {
    return warning;
  }

  public void setWarning(List<String> warning) {
    this.warning = warning;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AimErrors aimErrors = (AimErrors) o;
    // Lists compare element by element in order, so the same findings in a different order are not
    // equal.
    return Objects.equals(this.severe, aimErrors.severe) &&
        Objects.equals(this.warning, aimErrors.warning);
  }

  @Override
  public int hashCode() {
    return Objects.hash(severe, warning);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class AimErrors {\n");
    sb.append("    severe: ").append(toIndentedString(severe)).append("\n");
    sb.append("    warning: ").append(toIndentedString(warning)).append("\n");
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
