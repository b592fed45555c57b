/*
 * Builds the JDBC-backed LLM proxy repository from the shared AIM JDBC template, a transaction
 * template on the same data source, a UTC clock, a paging helper chosen from the data source and
 * the configured table prefix. Its single bean is ordered after the Liquibase runner, so the
 * tables the repository queries have been migrated before it exists.
 */
package com.mineza.gamma.module.aim.infra.config.llm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.llm.port.repository.LlmProxyRepository;
import com.mineza.gamma.module.aim.infra.config.AimPersistence;
import com.mineza.gamma.module.aim.infra.config.Backend;
import com.mineza.gamma.module.aim.infra.config.jdbc.AimJdbcConfiguration;
import com.mineza.gamma.module.aim.infra.repository.jdbc.AimJdbcPaging;
import com.mineza.gamma.module.aim.infra.repository.llm.JdbcLlmProxyRepository;

import java.time.Clock;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * JDBC wiring for the LLM proxy product. Stays thin: bean creation and
 * annotation metadata only; the repository logic lives in {@link JdbcLlmProxyRepository}.
 */
@AimPersistence(Backend.JDBC)
public class LlmJdbcConfiguration {

    /**
     * Depending on aimLiquibaseRunner means that, when jdbc.liquibase is enabled, the changelog
     * has already run before this repository can issue any query.
     */
    @Bean
    @DependsOn("aimLiquibaseRunner")
    public LlmProxyRepository jdbcLlmProxyRepository(
        @Qualifier("aimJdbcTemplate") JdbcTemplate aimJdbcTemplate,
        @Qualifier("graviteeDataSource") DataSource dataSource,
        ObjectMapper objectMapper,
        Environment environment
    ) {
        // The transaction manager wraps the same graviteeDataSource that backs aimJdbcTemplate, so
        // statements the template runs inside the TransactionTemplate join its thread-bound
        // connection. The prefix resolves management.jdbc.prefix, then
        // repositories.management.jdbc.prefix, and is empty when neither is set.
        return new JdbcLlmProxyRepository(
            aimJdbcTemplate,
            new TransactionTemplate(new DataSourceTransactionManager(dataSource)),
            objectMapper,
            Clock.systemUTC(),
            AimJdbcPaging.forDataSource(dataSource),
            AimJdbcConfiguration.managementJdbcPrefix(environment)
        );
    }
}
