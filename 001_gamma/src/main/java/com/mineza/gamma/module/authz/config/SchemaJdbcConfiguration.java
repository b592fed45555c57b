/*
 * Supplies the JDBC schema repository when the active backend resolves to JDBC.
 */
package com.mineza.gamma.module.authz.config;

import com.mineza.gamma.authorization.core.schema.repository.AuthzSchemaRepository;
import com.mineza.gamma.authorization.infra.repository.schema.JdbcAuthzSchemaRepository;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/** JDBC schema-directory bean; {@link AuthzSchemaRepository}. */
@AuthzPersistence(Backend.JDBC)
public class SchemaJdbcConfiguration {

    /**
     * Created after authzLiquibaseRunner. With management.jdbc.liquibase=false that bean still
     * exists but skipped its run, so the ordering still holds but no migration ran.
     */
    @Bean
    @DependsOn("authzLiquibaseRunner")
    public AuthzSchemaRepository authzSchemaRepository(
        @Qualifier("authzJdbcTemplate") JdbcTemplate authzJdbcTemplate,
        @Qualifier("authzTransactionTemplate") TransactionTemplate authzTransactionTemplate,
        Environment environment
    ) {
        // No data source or paging helper is passed here, only the two shared templates and the
        // prefix, which is empty by default.
        return new JdbcAuthzSchemaRepository(authzJdbcTemplate, authzTransactionTemplate, AuthzJdbcConfiguration.managementJdbcPrefix(environment));
    }
}
