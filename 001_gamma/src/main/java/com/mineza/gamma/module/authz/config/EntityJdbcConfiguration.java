/*
 * Supplies the JDBC entity repository when the active backend resolves to JDBC. It is wired to the
 * shared JdbcTemplate, the transaction template and the table prefix that AuthzJdbcConfiguration
 * declares over graviteeDataSource.
 */
package com.mineza.gamma.module.authz.config;

import com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository;
import com.mineza.gamma.authorization.infra.repository.entity.JdbcAuthzEntityRepository;
import com.mineza.gamma.authorization.infra.repository.jdbc.AuthzJdbcPaging;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/** JDBC entity-store bean; {@link com.mineza.gamma.authorization.core.entity.repository.AuthzEntityRepository}. */
@AuthzPersistence(Backend.JDBC)
public class EntityJdbcConfiguration {

    @Bean
    @DependsOn("authzLiquibaseRunner")
    public AuthzEntityRepository authzEntityRepository(
        @Qualifier("authzJdbcTemplate") JdbcTemplate authzJdbcTemplate,
        @Qualifier("authzTransactionTemplate") TransactionTemplate authzTransactionTemplate,
        @Qualifier("graviteeDataSource") DataSource ds,
        Environment environment
    ) {
        // The prefix comes from management.jdbc.prefix and is empty when unset. It is the same
        // value handed to the Liquibase runner.
        return new JdbcAuthzEntityRepository(
            authzJdbcTemplate,
            authzTransactionTemplate,
            AuthzJdbcPaging.forDataSource(ds),
            AuthzJdbcConfiguration.managementJdbcPrefix(environment)
        );
    }
}
