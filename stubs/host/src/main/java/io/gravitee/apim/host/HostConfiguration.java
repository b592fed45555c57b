// Stand-in for the host's own Spring configuration: the beans the modules' configurations expect from it.
package io.gravitee.apim.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.vertx.core.Vertx;
import javax.sql.DataSource;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/** The in-memory host services are the {@code @Component} classes of {@code io.gravitee.apim.host.service}. */
@Configuration
@ComponentScan("io.gravitee.apim.host.service")
public class HostConfiguration {

    /** The host's JSON mapper, the same the REST layer uses. */
    @Bean
    public ObjectMapper objectMapper() {
        return HostServer.objectMapper();
    }

    /** The host's Vert.x instance, shared by the modules' HTTP clients. */
    @Bean(destroyMethod = "close")
    public Vertx vertx() {
        return Vertx.vertx();
    }

    @Bean
    public DataSource graviteeDataSource(Environment environment) {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setURL(environment.getRequiredProperty("host.jdbc.url"));
        dataSource.setUser(environment.getRequiredProperty("host.jdbc.username"));
        dataSource.setPassword(environment.getRequiredProperty("host.jdbc.password"));
        return dataSource;
    }
}
