/*
 * A selectable broadcast recipient: its internal name and its display label.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

public record BroadcastRecipientOption(String name, String displayName) {}
