// Stand-in for the host server's settings: HTTP address, PostgreSQL connection, users, Spring properties.
package io.gravitee.apim.host;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each value comes from a system property ({@code gamma.http.port}) or, failing that, from the matching
 * environment variable ({@code GAMMA_HTTP_PORT}). Users are given as {@code name:password:ROLE}
 * entries separated by commas; ROLE is ADMIN (every permission) or USER (read only).
 */
public record HostSettings(
    String host,
    int port,
    String jdbcUrl,
    String jdbcUsername,
    String jdbcPassword,
    String users,
    Map<String, Object> properties
) {
    public static HostSettings fromEnvironment() {
        return new HostSettings(
            setting("gamma.http.host", "127.0.0.1"),
            Integer.parseInt(setting("gamma.http.port", "8083")),
            setting("gamma.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/gamma"),
            setting("gamma.jdbc.username", "gamma"),
            setting("gamma.jdbc.password", "gamma"),
            setting("gamma.users", "admin:admin:ADMIN"),
            Map.of("management.type", "jdbc")
        );
    }

    /** The settings of {@link #fromEnvironment()} on a free port. */
    public static HostSettings forTests() {
        HostSettings settings = fromEnvironment();
        return new HostSettings(
            settings.host,
            0,
            settings.jdbcUrl,
            settings.jdbcUsername,
            settings.jdbcPassword,
            settings.users,
            settings.properties
        );
    }

    public HostSettings withProperty(String key, Object value) {
        Map<String, Object> merged = new LinkedHashMap<>(properties);
        merged.put(key, value);
        return new HostSettings(host, port, jdbcUrl, jdbcUsername, jdbcPassword, users, merged);
    }

    private static String setting(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key.toUpperCase().replace('.', '_'));
        }
        return value == null || value.isBlank() ? defaultValue : value;
    }
}
