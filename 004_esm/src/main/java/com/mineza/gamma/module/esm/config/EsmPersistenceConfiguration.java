package com.mineza.gamma.module.esm.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Selects the persistence backend (MongoDB or JDBC) matching the APIM management repository the
 * module is configured against and imports the {@link EsmPersistence}-annotated components of the
 * selected backend. See {@link EsmPersistenceImportSelector}.
 */
@Configuration
@Import(EsmPersistenceImportSelector.class)
public class EsmPersistenceConfiguration {}
