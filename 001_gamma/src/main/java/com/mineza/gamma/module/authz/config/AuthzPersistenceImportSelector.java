package com.mineza.gamma.module.authz.config;

import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.annotation.MergedAnnotation;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * Selects the persistence configurations for the active backend.
 *
 * <p>Scans {@code com.mineza.gamma.module.authz.config} for classes
 * annotated with {@link AuthzPersistence} and imports those whose backend matches
 * the one resolved from the environment.
 */
public class AuthzPersistenceImportSelector implements ImportSelector, EnvironmentAware, ResourceLoaderAware {

    private static final String CONFIG_PACKAGE = "com.mineza.gamma.module.authz.config";
    private static final String MANAGEMENT_TYPE_PROPERTY = "management.type";
    private static final String REPOSITORIES_MANAGEMENT_TYPE_PROPERTY = "repositories.management.type";

    /**
     * Both stay null until Spring calls the Aware setters. selectImports handles either one being
     * absent.
     */
    private @Nullable Environment environment;
    private @Nullable ResourceLoader resourceLoader;

    @Override
    public String[] selectImports(AnnotationMetadata importingClassMetadata) {
        // The backend is resolved once before scanning, so every candidate is compared against the
        // same backend.
        Backend backend = persistenceBackend();

        // false turns off the default @Component filters, so only classes carrying
        // AuthzPersistence are found.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(AuthzPersistence.class));
        if (environment != null) {
            // This makes condition and profile checks on candidates use the application's
            // environment rather than a fresh one.
            scanner.setEnvironment(environment);
        }
        if (resourceLoader != null) {
            // This scans through the context's resource loader, so the package is looked up on the
            // application's class path.
            scanner.setResourceLoader(resourceLoader);
        }

        // Select only persistence configurations that belong to the active backend,
        // sorted for deterministic ordering.
        Set<BeanDefinition> candidates = scanner.findCandidateComponents(CONFIG_PACKAGE);
        // If no class matches, nothing is imported, and no authorization repository beans exist
        // for that backend.
        return candidates
            .stream()
            .filter(candidate -> candidate instanceof AnnotatedBeanDefinition annotated && backendOf(annotated) == backend)
            .map(BeanDefinition::getBeanClassName)
            .filter(Objects::nonNull)
            .sorted()
            .toArray(String[]::new);
    }

    private static Backend backendOf(AnnotatedBeanDefinition candidate) {
        // The include filter ensures the annotation is present on every candidate that reaches
        // here.
        MergedAnnotation<AuthzPersistence> attrs = candidate.getMetadata().getAnnotations().get(AuthzPersistence.class);
        return attrs.getEnum("value", Backend.class);
    }

    /**
     * Resolves the active persistence backend from {@code management.type}, falling
     * back to {@code repositories.management.type}, then to {@code mongodb}.
     */
    private Backend persistenceBackend() {
        // Default when the selector is built without an environment.
        if (environment == null) {
            return Backend.MONGO;
        }
        // management.type wins over repositories.management.type. For example, with
        // management.type unset and repositories.management.type=JDBC, the backend is JDBC.
        String type = environment.getProperty(MANAGEMENT_TYPE_PROPERTY, environment.getProperty(REPOSITORIES_MANAGEMENT_TYPE_PROPERTY, "mongodb"));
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
