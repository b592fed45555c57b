/*
 * Under JDBC persistence, registers the auth profile and workflow tool repositories. Each is built
 * the same way: the shared aimJdbcTemplate, a transaction template over the graviteeDataSource,
 * paging chosen for that data source, and the management table prefix read from the Spring
 * environment. Both beans name aimLiquibaseRunner as a dependency, so Spring creates that bean
 * before either repository.
 */
package com.mineza.gamma.module.aim.infra.config.workflow;

import com.mineza.gamma.module.aim.core.authprofile.port.repository.AuthProfileRepository;
import com.mineza.gamma.module.aim.core.workflow.port.repository.WorkflowToolRepository;
import com.mineza.gamma.module.aim.infra.config.AimPersistence;
import com.mineza.gamma.module.aim.infra.config.Backend;
import com.mineza.gamma.module.aim.infra.config.jdbc.AimJdbcConfiguration;
import com.mineza.gamma.module.aim.infra.repository.authprofile.JdbcAuthProfileRepository;
import com.mineza.gamma.module.aim.infra.repository.jdbc.AimJdbcPaging;
import com.mineza.gamma.module.aim.infra.repository.workflow.JdbcWorkflowToolRepository;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@AimPersistence(Backend.JDBC)
public class WorkflowJdbcConfiguration {

    /**
     * Bean name jdbcAuthProfileRepository differs from the Mongo configuration's
     * authProfileRepository, so code that looks up either bean by name must match the active
     * backend.
     */
    @Bean
    @DependsOn("aimLiquibaseRunner")
    public AuthProfileRepository jdbcAuthProfileRepository(
        @Qualifier("aimJdbcTemplate") JdbcTemplate aimJdbcTemplate,
        @Qualifier("graviteeDataSource") DataSource dataSource,
        Environment environment
    ) {
        // Each repository gets its own DataSourceTransactionManager. Both managers wrap the same
        // graviteeDataSource, so transactions from either repository run against one connection
        // pool.
        return new JdbcAuthProfileRepository(
            aimJdbcTemplate,
            new TransactionTemplate(new DataSourceTransactionManager(dataSource)),
            AimJdbcPaging.forDataSource(dataSource),
            AimJdbcConfiguration.managementJdbcPrefix(environment)
        );
    }

    /**
     * Workflow tool registry, wired against the AIM-owned {@code aimJdbcTemplate}.
     *
     * <p>Depends on {@code aimLiquibaseRunner} so the repository is only created once the
     * schema migration has run.
     */
    @Bean
    @DependsOn("aimLiquibaseRunner")
    public WorkflowToolRepository jdbcWorkflowToolRepository(
        @Qualifier("aimJdbcTemplate") JdbcTemplate aimJdbcTemplate,
        @Qualifier("graviteeDataSource") DataSource dataSource,
        Environment environment
    ) {
        // Paging comes from AimJdbcPaging.forDataSource. The table prefix comes from
        // AimJdbcConfiguration.managementJdbcPrefix, the same two calls the auth profile bean
        // makes, so both repositories page and name tables alike.
        return new JdbcWorkflowToolRepository(
            aimJdbcTemplate,
            new TransactionTemplate(new DataSourceTransactionManager(dataSource)),
            AimJdbcPaging.forDataSource(dataSource),
            AimJdbcConfiguration.managementJdbcPrefix(environment)
        );
    }
}
