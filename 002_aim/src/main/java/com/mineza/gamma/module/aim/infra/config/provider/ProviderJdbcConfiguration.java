/*
 * Registers the JDBC provider repository when @AimPersistence selects the JDBC backend. It wires
 * the repository with the shared aim JdbcTemplate and a transaction template over the gravitee
 * data source. It also passes paging chosen for that same data source, the provider JSON mapper
 * and the management table prefix read from the environment.
 */
package com.mineza.gamma.module.aim.infra.config.provider;

import com.mineza.gamma.module.aim.core.provider.port.repository.ProviderRepository;
import com.mineza.gamma.module.aim.infra.config.AimPersistence;
import com.mineza.gamma.module.aim.infra.config.Backend;
import com.mineza.gamma.module.aim.infra.config.jdbc.AimJdbcConfiguration;
import com.mineza.gamma.module.aim.infra.repository.jdbc.AimJdbcPaging;
import com.mineza.gamma.module.aim.infra.repository.provider.JdbcProviderRepository;
import com.mineza.gamma.module.aim.infra.repository.provider.ProviderJson;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@AimPersistence(Backend.JDBC)
public class ProviderJdbcConfiguration {

  /**
   * DependsOn makes Spring initialize the aimLiquibaseRunner bean before this repository is
   * created, even though the method never references it.
   */
  @Bean
  @DependsOn("aimLiquibaseRunner")
  public ProviderRepository jdbcProviderRepository(
      @Qualifier("aimJdbcTemplate") JdbcTemplate aimJdbcTemplate,
      @Qualifier("graviteeDataSource") DataSource graviteeDataSource,
      Environment environment) {
    // The transaction manager is built over graviteeDataSource, so the aimJdbcTemplate statements
    // only join these transactions if that template uses the same data source.
    TransactionTemplate transactions =
        new TransactionTemplate(new DataSourceTransactionManager(graviteeDataSource));
    return new JdbcProviderRepository(
        aimJdbcTemplate,
        transactions,
        AimJdbcPaging.forDataSource(graviteeDataSource),
        ProviderJson.mapper(),
        AimJdbcConfiguration.managementJdbcPrefix(environment));
  }
}
