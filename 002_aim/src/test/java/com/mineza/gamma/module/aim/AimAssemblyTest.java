package com.mineza.gamma.module.aim;

import static org.assertj.core.api.Assertions.assertThat;

import com.mineza.gamma.module.aim.core.shared.port.CredentialEncryptor;
import com.mineza.gamma.module.aim.infra.crypto.DataEncryptorCredentialEncryptor;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.common.util.DataEncryptor;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

class AimAssemblyTest {

    /** The credential encryptor the persistence wiring takes from AimFactoriesConfiguration. */
    @Configuration
    static class Encryption {

        @Bean
        CredentialEncryptor aimCredentialEncryptor(@Qualifier("apiPropertiesEncryptor") DataEncryptor dataEncryptor) {
            return new DataEncryptorCredentialEncryptor(dataEncryptor);
        }
    }

    @Test
    void the_persistence_wiring_migrates_the_database_at_start() {
        String prefix = "t" + UUID.randomUUID().toString().substring(0, 8) + "_";
        HostSettings settings = HostSettings
            .forTests()
            .withProperty(HostServer.MODULE_CONFIGURATIONS, "com.mineza.gamma.module.aim.infra.config.AimPersistenceConfiguration," + Encryption.class.getName())
            .withProperty("management.jdbc.prefix", prefix);
        try (HostServer server = HostServer.start(settings)) {
            JdbcTemplate jdbc = server.context().getBean("aimJdbcTemplate", JdbcTemplate.class);
            assertThat(jdbc.queryForObject("SELECT count(*) FROM information_schema.tables WHERE table_name = ?", Integer.class, prefix + "aim_databasechangelog"))
                .isEqualTo(1);
        }
    }
}
