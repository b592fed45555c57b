/*
 * A key-value property with flags for encryption state, encryptability and dynamic origin.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

public record DeployableProperty(String key, String value, boolean encrypted, boolean encryptable, boolean dynamic) {}
