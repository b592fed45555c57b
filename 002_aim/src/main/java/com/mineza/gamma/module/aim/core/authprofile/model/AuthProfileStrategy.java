/*
 * Services list the strategies they accept, as CredentialServiceBinding checks.
 */
package com.mineza.gamma.module.aim.core.authprofile.model;

/** How a stored credential authenticates. */
public enum AuthProfileStrategy {
    API_KEY,
    BEARER,
    BASIC,
    OAUTH2,
    SERVICE_ACCOUNT
}
