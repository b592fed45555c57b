/*
 * Chooses at import time which @EsmPersistence classes Spring registers. Spring calls the two
 * Aware setters before selectImports, which resolves the wanted Backend from the management type
 * property. It then scans the module package for annotated classes and returns the names of those
 * whose annotation value matches.
 */
package com.mineza.gamma.module.esm.config;

import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * Detects the active APIM management repository backend from the environment and imports the
 * matching {@link EsmPersistence}-annotated components.
 * <p>
 * Detection reads {@code management.type}, then {@code repositories.management.type}, falling back
 * to {@code mongodb}. The value drives the {@link Backend} resolution: only components whose
 * annotation matches are imported.
 */
public class EsmPersistenceImportSelector implements ImportSelector, EnvironmentAware, ResourceLoaderAware {

    /**
     * Scan root: an annotated persistence class outside this package is never imported.
     */
    private static final String MODULE_SCAN_PACKAGE = "com.mineza.gamma.module.esm";
    private static final String MANAGEMENT_TYPE_PROPERTY = "management.type";
    private static final String REPOSITORIES_MANAGEMENT_TYPE_PROPERTY = "repositories.management.type";

    private @Nullable Environment environment;
    private @Nullable ResourceLoader resourceLoader;

    @Override
    public String[] selectImports(AnnotationMetadata importingClassMetadata) {
        final Backend wanted = persistenceBackend();
        // Passing false turns off the default @Component filters, so the EsmPersistence filter
        // below is the sole inclusion rule.
        final ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(EsmPersistence.class));
        // Applied only when Spring supplied them, because both fields stay null otherwise.
        if (environment != null) {
            scanner.setEnvironment(environment);
        }
        if (resourceLoader != null) {
            scanner.setResourceLoader(resourceLoader);
        }
        // Sorting gives a stable import order; under JDBC, for example, EsmJdbcConfiguration comes
        // before KafkaExplorerConnectionJdbcConfiguration because the config package sorts before
        // kafkaexplorer. Candidates without a class name are dropped.
        return scanner
            .findCandidateComponents(MODULE_SCAN_PACKAGE)
            .stream()
            .filter(candidate -> candidate instanceof AnnotatedBeanDefinition e && backendOf(e) ==  wanted)
            .map(BeanDefinition::getBeanClassName)
            .filter(Objects::nonNull)
            .sorted()
            .toArray(String[]::new);
    }

    private static Backend backendOf(AnnotatedBeanDefinition candidate) {
        // Every candidate passed the AnnotationTypeFilter, so the EsmPersistence annotation is
        // present and its value is read from the scanned metadata.
        return candidate.getMetadata().getAnnotations().get(EsmPersistence.class).getEnum("value", Backend.class);
    }

    private Backend persistenceBackend() {
        if (environment == null) {
            // No environment to inspect: default to mongodb.
            return Backend.MONGO;
        }
        // management.type wins over repositories.management.type, and the fallback is mongodb,
        // which maps to MONGO. Backend lowercases and trims the value, so "JDBC" or " jdbc "
        // select JDBC, while any other value selects MONGO.
        final String type = environment.getProperty(MANAGEMENT_TYPE_PROPERTY, environment.getProperty(REPOSITORIES_MANAGEMENT_TYPE_PROPERTY, "mongodb"));
        return Backend.persistenceBackend(type);
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }
}
