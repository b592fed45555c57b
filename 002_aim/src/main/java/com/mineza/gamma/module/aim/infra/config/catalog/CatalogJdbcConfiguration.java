/*
 * Builds the two Catalog repositories for the JDBC backend, each from the shared aimJdbcTemplate,
 * a transaction template over graviteeDataSource, a paging helper chosen from that data source,
 * and a table prefix read from the Environment. Both bean methods depend on the aimLiquibaseRunner
 * bean, so Spring creates that bean before either repository.
 */
package com.mineza.gamma.module.aim.infra.config.catalog;

import com.mineza.gamma.module.aim.catalog.repository.CatalogItemRepository;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.infra.config.AimPersistence;
import com.mineza.gamma.module.aim.infra.config.Backend;
import com.mineza.gamma.module.aim.infra.config.jdbc.AimJdbcConfiguration;
import com.mineza.gamma.module.aim.infra.repository.catalog.JdbcCatalogItemRepository;
import com.mineza.gamma.module.aim.infra.repository.catalog.JdbcCatalogSourceRepository;
import com.mineza.gamma.module.aim.infra.repository.jdbc.AimJdbcPaging;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * JDBC wiring for the AI Catalog repositories, the counterpart of {@link CatalogMongoConfiguration}. Active when the
 * persistence backend is {@link Backend#JDBC} ({@link AimPersistence}).
 */
@AimPersistence(Backend.JDBC)
public class CatalogJdbcConfiguration {

	@Bean
	@DependsOn("aimLiquibaseRunner")
	public CatalogItemRepository jdbcCatalogItemRepository(
			@Qualifier("aimJdbcTemplate") JdbcTemplate aimJdbcTemplate,
			@Qualifier("graviteeDataSource") DataSource dataSource,
			Environment environment) {
		// A new DataSourceTransactionManager is built for this repository instead of being shared
		// as a bean, and it binds connections to graviteeDataSource, so statements from
		// aimJdbcTemplate join its transactions only if that template runs on the same data
		// source.
		return new JdbcCatalogItemRepository(
				aimJdbcTemplate,
				new TransactionTemplate(new DataSourceTransactionManager(dataSource)),
				AimJdbcPaging.forDataSource(dataSource),
				AimJdbcConfiguration.managementJdbcPrefix(environment));
	}

	@Bean
	@DependsOn("aimLiquibaseRunner")
	public CatalogSourceRepository jdbcCatalogSourceRepository(
			@Qualifier("aimJdbcTemplate") JdbcTemplate aimJdbcTemplate,
			@Qualifier("graviteeDataSource") DataSource dataSource,
			Environment environment) {
		// Built the same way as the item repository, with its own transaction manager instance
		// over the same data source.
		return new JdbcCatalogSourceRepository(
				aimJdbcTemplate,
				new TransactionTemplate(new DataSourceTransactionManager(dataSource)),
				AimJdbcPaging.forDataSource(dataSource),
				AimJdbcConfiguration.managementJdbcPrefix(environment));
	}
}
