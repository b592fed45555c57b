package com.mineza.gamma.module.aim.infra.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;

// Scans the infra components. Bean names are derived from fully qualified class names so that
// same-named components in different packages do not collide.
@Configuration
@ComponentScan(
    basePackages = {
        "com.mineza.gamma.module.aim.infra.service_provider",
        "com.mineza.gamma.module.aim.infra.adapter",
        "com.mineza.gamma.module.aim.infra.initializer",
        "com.mineza.gamma.module.aim.infra.repository"
    },
    nameGenerator = FullyQualifiedAnnotationBeanNameGenerator.class
)
public class AimInfraConfiguration {}
