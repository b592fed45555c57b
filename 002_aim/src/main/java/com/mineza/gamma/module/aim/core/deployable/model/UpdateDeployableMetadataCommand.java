/*
 * The new key, name, format and value of one metadata entry.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

public record UpdateDeployableMetadataCommand(String key, String name, DeployableMetadataFormat format, String value) {}
