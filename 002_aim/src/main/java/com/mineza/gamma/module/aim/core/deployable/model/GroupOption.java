/*
 * A selectable group: its id and its display name.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

public record GroupOption(String id, String name) {}
