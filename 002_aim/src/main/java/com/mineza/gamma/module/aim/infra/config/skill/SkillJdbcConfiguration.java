/*
 * Under the JDBC backend, creates the skill package store from the aim JdbcTemplate, a UTC system
 * clock and the management table prefix.
 */
package com.mineza.gamma.module.aim.infra.config.skill;

import com.mineza.gamma.module.aim.core.skill.port.service_provider.SkillPackageStore;
import com.mineza.gamma.module.aim.infra.config.AimPersistence;
import com.mineza.gamma.module.aim.infra.config.Backend;
import com.mineza.gamma.module.aim.infra.config.jdbc.AimJdbcConfiguration;
import com.mineza.gamma.module.aim.infra.service_provider.skill.JdbcSkillPackageStore;

import java.time.Clock;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

@AimPersistence(Backend.JDBC)
public class SkillJdbcConfiguration {

  /**
   * DependsOn forces the aimLiquibaseRunner bean to be initialized before this store is built.
   */
  @Bean
  @DependsOn("aimLiquibaseRunner")
  public SkillPackageStore jdbcSkillPackageStore(
      @Qualifier("aimJdbcTemplate") JdbcTemplate aimJdbcTemplate, Environment environment) {
    // The clock is fixed to system UTC here.
    return new JdbcSkillPackageStore(
        aimJdbcTemplate,
        Clock.systemUTC(),
        AimJdbcConfiguration.managementJdbcPrefix(environment));
  }
}
