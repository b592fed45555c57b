/*
 * Checks which persistence configuration classes the import selector returns for a given set of
 * properties. It builds a Spring environment from a map and reads the result of selectImports.
 */
package com.mineza.gamma.module.edge;

import static org.assertj.core.api.Assertions.assertThat;

import com.mineza.gamma.module.edge.infra.config.EdgePersistenceImportSelector;

import org.junit.jupiter.api.Test;
import org.springframework.core.type.AnnotationMetadata;
import java.util.Map;

import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

class EdgePersistenceSelectionTest {

    @Test
    void management_type_picks_the_backend_and_wins_over_the_repositories_setting() {
        // The value is trimmed and matched without regard to case: " JDBC " picks the two JDBC
        // configurations, in that order.
        assertThat(select(Map.of("management.type", " JDBC ")))
            .containsExactly("com.mineza.gamma.module.edge.infra.config.EdgeConfigurationJdbcConfiguration", "com.mineza.gamma.module.edge.infra.config.EdgeJdbcConfiguration");
        // management.type is read before repositories.management.type, so mongodb wins here.
        assertThat(select(Map.of("management.type", "mongodb", "repositories.management.type", "jdbc")))
            .containsExactly("com.mineza.gamma.module.edge.infra.config.EdgeConfigurationMongoConfiguration");
        // With neither property set, the MongoDB configuration is the default.
        assertThat(select(Map.of())).containsExactly("com.mineza.gamma.module.edge.infra.config.EdgeConfigurationMongoConfiguration");
    }

    private static String[] select(Map<String, Object> properties) {
        StandardEnvironment environment = new StandardEnvironment();
        // addFirst gives the test properties precedence over system properties and environment
        // variables.
        environment.getPropertySources().addFirst(new MapPropertySource("test", properties));
        EdgePersistenceImportSelector selector = new EdgePersistenceImportSelector();
        selector.setEnvironment(environment);
        return selector.selectImports(AnnotationMetadata.introspect(EdgePersistenceImportSelector.class));
    }
}
