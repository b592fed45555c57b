package com.mineza.gamma.module.aim.infra.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

// Imports the persistence wiring chosen by AimPersistenceImportSelector.
@Configuration
@Import(AimPersistenceImportSelector.class)
public class AimPersistenceConfiguration {}
