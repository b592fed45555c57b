/*
 * Request to create one metadata entry with its name, format and value.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

public record CreateDeployableMetadataCommand(String name, DeployableMetadataFormat format, String value) {}
