package com.mineza.gamma.module.authz.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Aggregates the persistence-specific authorization beans.
 *
 * Backend selection is handled by {@link AuthzPersistenceImportSelector}: it
 * imports only the configurations whose {@link AuthzPersistence} backend
 * matches the configured management backend.
 */
@Configuration
@Import(AuthzPersistenceImportSelector.class)
public class AuthzPersistenceConfiguration {}
