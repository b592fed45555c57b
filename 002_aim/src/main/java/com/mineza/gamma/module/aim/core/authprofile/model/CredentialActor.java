package com.mineza.gamma.module.aim.core.authprofile.model;

/** The user acting on a credential, and whether they are an administrator. */
public record CredentialActor(String userId, boolean admin) {}
