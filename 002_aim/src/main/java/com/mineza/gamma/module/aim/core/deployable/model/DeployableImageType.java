/*
 * Which image of a deployable is meant: its picture or its background.
 */
package com.mineza.gamma.module.aim.core.deployable.model;

public enum DeployableImageType {
    PICTURE,
    BACKGROUND,
}
