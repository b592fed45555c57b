/*
 * Records who created a credential, which AuthProfile.isManageableBy uses.
 */
package com.mineza.gamma.module.aim.core.authprofile.model;

/** Who created a credential: a user, or the platform itself (SYSTEM credentials are not usable by providers). */
public enum AuthProfileOrigin {
    USER,
    SYSTEM
}
