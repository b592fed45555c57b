package com.mineza.gamma.module.aim.infra.config;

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
 * {@link org.springframework.context.annotation.ImportSelector} that imports aim infra config
 * classes for the selected management backend based on {@link AimPersistence}.
 */
public class AimPersistenceImportSelector implements ImportSelector, EnvironmentAware, ResourceLoaderAware {

    private static final String CONFIG_PACKAGE = "com.mineza.gamma.module.aim.infra.config";
    private static final String MANAGEMENT_TYPE_PROPERTY = "management.type";
    private static final String REPOSITORIES_MANAGEMENT_TYPE_PROPERTY = "repositories.management.type";

    private @Nullable Environment environment;
    private @Nullable ResourceLoader resourceLoader;

    /**
     * Scans {@code com.mineza.gamma.module.aim.infra.config} for classes annotated with
     * {@link AimPersistence} and returns, sorted by name, those whose {@link AimPersistence#value()}
     * matches the selected management backend.
     *
     * <p>The backend comes from {@code management.type}, then {@code repositories.management.type},
     * then the {@code mongodb} default; without an environment it is {@link Backend#MONGO}.
     */
    @Override
    public String[] selectImports(AnnotationMetadata importingClassMetadata) {
        Backend backend = persistenceBackend();

        // Passing false turns off the default @Component filters, so only the AimPersistence
        // filter below picks candidates.
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
        provider.addIncludeFilter(new AnnotationTypeFilter(AimPersistence.class));
        // The environment and resource loader are applied only when the container supplied them.
        // Otherwise the provider keeps its own defaults.
        if (environment != null) {
            provider.setEnvironment(environment);
        }
        if (resourceLoader != null) {
            provider.setResourceLoader(resourceLoader);
        }

        // Sorting by class name keeps the import order stable whatever order the classpath scan
        // returns. Candidates without a class name are dropped.
        return provider
            .findCandidateComponents(CONFIG_PACKAGE)
            .stream()
            .filter(AnnotatedBeanDefinition.class::isInstance)
            .map(AnnotatedBeanDefinition.class::cast)
            .filter(candidate -> backendOf(candidate) == backend)
            .map(BeanDefinition::getBeanClassName)
            .filter(Objects::nonNull)
            .sorted()
            .toArray(String[]::new);
    }

    /** Reads the backend bound to {@code @AimPersistence} on {@code candidate}. */
    private static Backend backendOf(AnnotatedBeanDefinition candidate) {
        // The annotation is looked up without a presence check, because the include filter admits
        // only classes that carry it.
        return candidate.getMetadata().getAnnotations().get(AimPersistence.class).getEnum("value", Backend.class);
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    /** The selected backend; defaults to {@link Backend#MONGO} when there is no environment. */
    private Backend persistenceBackend() {
        if (environment == null) {
            return Backend.MONGO;
        }
        // management.type wins over repositories.management.type, and mongodb applies when neither
        // is set. Any value other than jdbc ends up as MONGO.
        String persistenceType = environment.getProperty(
            MANAGEMENT_TYPE_PROPERTY,
            environment.getProperty(REPOSITORIES_MANAGEMENT_TYPE_PROPERTY, "mongodb")
        );
        return Backend.persistenceBackend(persistenceType);
    }
}
