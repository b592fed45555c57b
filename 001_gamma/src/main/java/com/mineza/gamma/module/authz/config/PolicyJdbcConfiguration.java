/*
 * Supplies the JDBC policy repository when the active backend resolves to JDBC. It is built on the
 * same shared beans and prefix as the JDBC entity repository.
 */
package com.mineza.gamma.module.authz.config;

import com.mineza.gamma.authorization.core.policy.repository.AuthzPolicyRepository;
import com.mineza.gamma.authorization.infra.repository.jdbc.AuthzJdbcPaging;
import com.mineza.gamma.authorization.infra.repository.policy.JdbcAuthzPolicyRepository;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/** JDBC policy-directory bean; {@link AuthzPolicyRepository}. */
@AuthzPersistence(Backend.JDBC)
public class PolicyJdbcConfiguration {

    @Bean
    @DependsOn("authzLiquibaseRunner")
    public AuthzPolicyRepository authzPolicyRepository(
        @Qualifier("authzJdbcTemplate") JdbcTemplate authzJdbcTemplate,
        @Qualifier("authzTransactionTemplate") TransactionTemplate authzTransactionTemplate,
        @Qualifier("graviteeDataSource") DataSource ds,
        Environment environment
    ) {
        // The table prefix comes from management.jdbc.prefix, the same value the Liquibase runner
        // receives; it is empty when unset.
        return new JdbcAuthzPolicyRepository(
            authzJdbcTemplate,
            authzTransactionTemplate,
            AuthzJdbcPaging.forDataSource(ds),
            AuthzJdbcConfiguration.managementJdbcPrefix(environment)
        );
    }
}
