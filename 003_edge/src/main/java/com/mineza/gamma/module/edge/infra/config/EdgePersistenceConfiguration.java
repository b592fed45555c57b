package com.mineza.gamma.module.edge.infra.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Assemble la config de persistence edge pour le backend actif.
 * Les {@code @Configuration} de backend sont filtrées par métadonnée {@link EdgePersistence}
 * avant le chargement des classes de bean.
 */
@Configuration
@Import(EdgePersistenceImportSelector.class)
public class EdgePersistenceConfiguration {

}
