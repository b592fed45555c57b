/*
 * Picks which backend configuration classes Spring imports. Spring first hands it the Environment
 * and ResourceLoader through the Aware setters, then calls selectImports. That method resolves the
 * backend from the management type properties and scans CONFIG_PACKAGE for classes marked
 * @EdgePersistence. It keeps those whose annotation value matches the backend and returns their
 * class names sorted. For example, repositories.management.type=jdbc selects the classes marked
 * Backend.JDBC, such as EdgeJdbcConfiguration and EdgeConfigurationJdbcConfiguration.
 */
package com.mineza.gamma.module.edge.infra.config;

import java.util.Objects;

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
 * Résout les {@code @Configuration} de backend par métadonnée d'annotation au scan,
 * sans charger les classes candidates.
 */
public class EdgePersistenceImportSelector implements ImportSelector, EnvironmentAware, ResourceLoaderAware {

    /**
     * Only classes inside this package are scanned, so a backend configuration moved to another
     * package is never imported.
     */
    private static final String CONFIG_PACKAGE = "com.mineza.gamma.module.edge.infra.config";
    /**
     * Read before REPOSITORIES_MANAGEMENT_TYPE_PROPERTY and wins when both are set.
     */
    private static final String MANAGEMENT_TYPE_PROPERTY = "management.type";
    private static final String REPOSITORIES_MANAGEMENT_TYPE_PROPERTY = "repositories.management.type";

    private Environment environment;
    private ResourceLoader resourceLoader;

    @Override
    public String[] selectImports(final AnnotationMetadata importingClassMetadata) {
        final Backend wanted = persistenceBackend();

        // Passing false turns off the default @Component filters, so the only candidates are
        // classes matching the EdgePersistence filter added next.
        final ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(EdgePersistence.class));
        // Each setter may not have been called yet; the scanner then keeps its own default
        // environment or resource loader.
        if (environment != null) {
            scanner.setEnvironment(environment);
        }
        if (resourceLoader != null) {
            scanner.setResourceLoader(resourceLoader);
        }

        // Sorting by class name gives the same import order on every start; candidates that are
        // not AnnotatedBeanDefinition or have no class name are dropped.
        return scanner
            .findCandidateComponents(CONFIG_PACKAGE)
            .stream()
            .filter(candidate -> candidate instanceof AnnotatedBeanDefinition annotated && backendOf(annotated) == wanted)
            .map(BeanDefinition::getBeanClassName)
            .filter(Objects::nonNull)
            .sorted()
            .toArray(String[]::new);
    }

    /**
     * The annotation is known to be present because the scan only keeps classes carrying it;
     * getEnum reads the value attribute as a Backend constant.
     */
    private static Backend backendOf(final AnnotatedBeanDefinition candidate) {
        return candidate.getMetadata().getAnnotations().get(EdgePersistence.class).getEnum("value", Backend.class);
    }

    /**
     * With no Environment the result is MONGO. Otherwise management.type is used, then
     * repositories.management.type, then "mongodb". For example, management.type=mongodb with
     * repositories.management.type=jdbc still gives MONGO.
     */
    private Backend persistenceBackend() {
        if (environment == null) {
            return Backend.MONGO;
        }
        final String type = environment.getProperty(
            MANAGEMENT_TYPE_PROPERTY,
            environment.getProperty(REPOSITORIES_MANAGEMENT_TYPE_PROPERTY, "mongodb")
        );
        return Backend.persistenceBackend(type);
    }

    @Override
    public void setEnvironment(final Environment environment) {
        // Stored for the backend lookup and the classpath scan in selectImports.
        this.environment = environment;
    }

    @Override
    public void setResourceLoader(final ResourceLoader resourceLoader) {
        // Used by the scanner in selectImports so it reads classes through the same class loading
        // as the application context.
        this.resourceLoader = resourceLoader;
    }
}
