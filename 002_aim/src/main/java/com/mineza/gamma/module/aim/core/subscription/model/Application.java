/*
 * Names an application by id and name; the owner name may be null.
 */
package com.mineza.gamma.module.aim.core.subscription.model;

import org.jspecify.annotations.Nullable;

public record Application(String id, String name, @Nullable String ownerName) {}
