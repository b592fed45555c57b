/*
 * Builds the JDBC store for Kafka explorer connections, registered only when the JDBC backend is
 * selected.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.esm.config.Backend;
import com.mineza.gamma.module.esm.config.EsmJdbcConfiguration;
import com.mineza.gamma.module.esm.config.EsmJdbcPaging;
import com.mineza.gamma.module.esm.config.EsmPersistence;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.domain_service.KafkaExplorerConnectionCrudService;
import com.mineza.gamma.module.esm.kafkaexplorer.infra.repository.JdbcKafkaExplorerConnectionCrudService;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

/** JDBC-backed connection repository; the @DependsOn makes the ESM liquibase migration run first. */
@EsmPersistence(Backend.JDBC)
public class KafkaExplorerConnectionJdbcConfiguration {

    /**
     * The depends-on target is the runner bean from EsmJdbcConfiguration, so its migration, when
     * enabled, finishes before this store is created. The return type fills the crud service
     * parameters in KafkaExplorerConfiguration.
     */
    @Bean
    @DependsOn("esmLiquibaseRunner")
    KafkaExplorerConnectionCrudService esmKafkaExplorerConnectionCrudService(
        @Qualifier("esmJdbcTemplate") final JdbcTemplate esmJdbcTemplate,
        @Qualifier("graviteeDataSource") final DataSource dataSource,
        final ObjectMapper objectMapper,
        final Environment environment
    ) {
        // The table prefix follows the same management.jdbc.prefix, then
        // repositories.management.jdbc.prefix precedence that the liquibase runner uses, so
        // queries hit the tables the migration created. The paging dialect is detected on the
        // first clause() call from the same datasource.
        return new JdbcKafkaExplorerConnectionCrudService(
            esmJdbcTemplate,
            EsmJdbcPaging.forDataSource(dataSource),
            objectMapper,
            EsmJdbcConfiguration.managementJdbcPrefix(environment)
        );
    }
}
