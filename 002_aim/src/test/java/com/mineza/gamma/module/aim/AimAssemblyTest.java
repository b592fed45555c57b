package com.mineza.gamma.module.aim;

import static org.assertj.core.api.Assertions.assertThat;

import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class AimAssemblyTest {

    @Test
    void the_persistence_wiring_migrates_the_database_at_start() {
        String prefix = "t" + UUID.randomUUID().toString().substring(0, 8) + "_";
        HostSettings settings = HostSettings
            .forTests()
            .withProperty(HostServer.MODULE_CONFIGURATIONS, "com.mineza.gamma.module.aim.infra.config.AimPersistenceConfiguration")
            .withProperty("management.jdbc.prefix", prefix);
        try (HostServer server = HostServer.start(settings)) {
            JdbcTemplate jdbc = server.context().getBean("aimJdbcTemplate", JdbcTemplate.class);
            assertThat(jdbc.queryForObject("SELECT count(*) FROM information_schema.tables WHERE table_name = ?", Integer.class, prefix + "aim_databasechangelog"))
                .isEqualTo(1);
        }
    }
}
