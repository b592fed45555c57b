/*
 * Whether CIMD is turned on for a domain, as the directory client reports it.
 */
package com.mineza.gamma.module.aim.core.identity.model;

    public record CimdStatus(boolean enabled) {}
