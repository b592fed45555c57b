/*
 * Source definition holding only a name, read from JSON type aim-workflow.
 */
package com.mineza.gamma.module.aim.core.source.model;

public record AimWorkflowSourceDef(String name) implements SourceDefinition {}
