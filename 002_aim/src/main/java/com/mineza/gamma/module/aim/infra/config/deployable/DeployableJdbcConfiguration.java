/*
 * Provides the JDBC-backed DynamicPropertyProviderConfigRepository, built from the shared
 * aimJdbcTemplate, a transaction template over graviteeDataSource, the application ObjectMapper
 * and the management JDBC table prefix.
 */
package com.mineza.gamma.module.aim.infra.config.deployable;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.deployable.port.repository.DynamicPropertyProviderConfigRepository;
import com.mineza.gamma.module.aim.infra.config.AimPersistence;
import com.mineza.gamma.module.aim.infra.config.Backend;
import com.mineza.gamma.module.aim.infra.config.jdbc.AimJdbcConfiguration;
import com.mineza.gamma.module.aim.infra.repository.deployable.JdbcDynamicPropertyProviderConfigRepository;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Marked for the JDBC backend in the same way as CatalogJdbcConfiguration.
 */
@AimPersistence(Backend.JDBC)
public class DeployableJdbcConfiguration {

	@Bean
	@DependsOn("aimLiquibaseRunner")
	public DynamicPropertyProviderConfigRepository jdbcDynamicPropertyProviderConfigRepository(
			@Qualifier("aimJdbcTemplate") JdbcTemplate aimJdbcTemplate,
			@Qualifier("graviteeDataSource") DataSource dataSource,
			ObjectMapper objectMapper,
			Environment environment) {
		// A new DataSourceTransactionManager is created here over graviteeDataSource, as the
		// Catalog JDBC repositories do.
		return new JdbcDynamicPropertyProviderConfigRepository(
				aimJdbcTemplate,
				new TransactionTemplate(new DataSourceTransactionManager(dataSource)),
				objectMapper,
				AimJdbcConfiguration.managementJdbcPrefix(environment));
	}

}
