/*
 * Registers the JDBC implementations of the SCIM connection and sync-run repositories when the
 * JDBC persistence backend is selected. Both beans share the authz JdbcTemplate and the management
 * table prefix read from the Spring environment.
 */
package com.mineza.gamma.module.authz.config;

import com.mineza.gamma.authorization.core.scim.repository.ScimConnectionRepository;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;
import com.mineza.gamma.authorization.infra.repository.jdbc.AuthzJdbcPaging;
import com.mineza.gamma.authorization.infra.repository.scim.JdbcScimConnectionRepository;
import com.mineza.gamma.authorization.infra.repository.scim.JdbcScimSyncRunRepository;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

/** JDBC SCIM connection and run stores, named as ScimConfig injects them. */
@AuthzPersistence(Backend.JDBC)
public class ScimJdbcConfiguration {

    /**
     * Waits for the authzLiquibaseRunner bean, so the migrations run before the repository is
     * created.
     */
    @Bean
    @DependsOn("authzLiquibaseRunner")
    public ScimConnectionRepository scimConnectionRepository(@Qualifier("authzJdbcTemplate") JdbcTemplate jdbc, Environment environment) {
        // The table prefix comes from the environment settings through AuthzJdbcConfiguration,
        // like the other management stores.
        return new JdbcScimConnectionRepository(jdbc, AuthzJdbcConfiguration.managementJdbcPrefix(environment));
    }

    @Bean
    @DependsOn("authzLiquibaseRunner")
    public ScimSyncRunRepository scimSyncRunRepository(
        @Qualifier("authzJdbcTemplate") JdbcTemplate jdbc,
        @Qualifier("graviteeDataSource") DataSource ds,
        Environment environment
    ) {
        // The run store also gets a paging helper built from the named data source, so its paging
        // SQL matches that database.
        return new JdbcScimSyncRunRepository(jdbc, AuthzJdbcPaging.forDataSource(ds), AuthzJdbcConfiguration.managementJdbcPrefix(environment));
    }
}
