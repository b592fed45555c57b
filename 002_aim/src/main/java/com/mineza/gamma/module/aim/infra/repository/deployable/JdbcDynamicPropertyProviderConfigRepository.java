/*
 * Stores dynamic property provider configs in a relational table, one row per API id, through
 * JdbcTemplate. The SQL text is built once from VALUE_COLUMNS, and values() must produce
 * parameters in exactly that order, while readConfig maps columns back by name. Headers and the
 * HTTP client, proxy and SSL options are stored as JSON through the Header, HttpClient, Proxy and
 * Ssl types. save runs an update followed, only when no row matched, by an insert inside one
 * transaction.
 */
package com.mineza.gamma.module.aim.infra.repository.deployable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.deployable.model.DynamicPropertyProviderConfig;
import com.mineza.gamma.module.aim.core.deployable.model.HttpClientOptions;
import com.mineza.gamma.module.aim.core.deployable.model.ProxyOptions;
import com.mineza.gamma.module.aim.core.deployable.model.SslOptions;
import com.mineza.gamma.module.aim.core.deployable.port.repository.DynamicPropertyProviderConfigRepository;
import com.mineza.gamma.module.aim.infra.repository.deployable.jdbc.DynamicPropertyProviderJdbcJson.Header;
import com.mineza.gamma.module.aim.infra.repository.deployable.jdbc.DynamicPropertyProviderJdbcJson.HttpClient;
import com.mineza.gamma.module.aim.infra.repository.deployable.jdbc.DynamicPropertyProviderJdbcJson.Proxy;
import com.mineza.gamma.module.aim.infra.repository.deployable.jdbc.DynamicPropertyProviderJdbcJson.Ssl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

public class JdbcDynamicPropertyProviderConfigRepository implements DynamicPropertyProviderConfigRepository {

  /**
   * The order of this list fixes the order of the UPDATE assignments and INSERT columns, so adding
   * a column also needs a value at the same position in values() and a read in readConfig.
   */
  private static final List<String> VALUE_COLUMNS = List.of(
      "enabled", "url", "method", "body", "cron_schedule", "jolt_specification",
      "headers", "http_client_options", "proxy_options", "ssl_options",
      "last_run_at", "last_status", "last_error");

  /**
   * api_id comes first, which is why save prepends apiId to the values for the INSERT.
   */
  private static final String COLUMNS = "api_id, " + String.join(", ", VALUE_COLUMNS);

  /**
   * Produces "enabled = ?, url = ?, …, last_error = ?", and save appends apiId for the WHERE
   * placeholder.
   */
  private static final String UPDATE_ASSIGNMENTS = VALUE_COLUMNS.stream()
      .map(column -> column + " = ?")
      .collect(Collectors.joining(", "));

  /**
   * Thirteen value columns plus api_id give fourteen placeholders.
   */
  private static final String INSERT_PLACEHOLDERS = String.join(", ",
      Collections.nCopies(VALUE_COLUMNS.size() + 1, "?"));

  private final JdbcTemplate jdbcTemplate;
  private final TransactionTemplate transactionTemplate;
  private final ObjectMapper objectMapper;
  private final String tableName;

  public JdbcDynamicPropertyProviderConfigRepository(JdbcTemplate jdbcTemplate,
                                                     TransactionTemplate transactionTemplate,
                                                     ObjectMapper objectMapper,
                                                     String tablePrefix) {
    this.jdbcTemplate = jdbcTemplate;
    this.transactionTemplate = transactionTemplate;
    this.objectMapper = objectMapper;
    // The prefix is joined directly into the SQL text, so a prefix "dev_" gives the table
    // "dev_aim_dynamic_property_providers".
    this.tableName = tablePrefix + "aim_dynamic_property_providers";
  }

  @Override
  public Optional<DynamicPropertyProviderConfig> findByApiId(String apiId) {
    // No matching row gives an empty Optional; if several matched, only the first would be kept.
    return jdbcTemplate.query(
        "SELECT " + COLUMNS + " FROM " + tableName + " WHERE api_id = ?",
        this::readConfig, apiId).stream().findFirst();
  }

  @Override
  public DynamicPropertyProviderConfig save(String apiId, DynamicPropertyProviderConfig config) {
    // Values are computed before the transaction opens, so a serialization failure throws before
    // any SQL runs.
    var values = values(config);
    // Upsert: try the UPDATE first and INSERT only if no row exists yet.
    return transactionTemplate.execute(status -> {
      var updated = jdbcTemplate.update(
          "UPDATE " + tableName + " SET " + UPDATE_ASSIGNMENTS + " WHERE api_id = ?",
          Stream.concat(Arrays.stream(values), Stream.of(apiId)).toArray());
      // A count of zero means no row exists for this id, so the insert uses the column order with
      // api_id first.
      if (updated == 0) {
        jdbcTemplate.update(
            "INSERT INTO " + tableName + " (" + COLUMNS + ") VALUES (" + INSERT_PLACEHOLDERS + ")",
            Stream.concat(Stream.of(apiId), Arrays.stream(values)).toArray());
      }
      // The input config is returned as given; it is not read back from the table.
      return config;
    });
  }

  private Object[] values(DynamicPropertyProviderConfig config) {
    // config.headers() is streamed directly, so it must not be null; enums are stored by name and
    // lastRunAt as a Timestamp.
    return new Object[]{
        config.enabled(),
        config.url(),
        config.method() == null ? null : config.method().name(),
        config.body(),
        config.cronSchedule(),
        config.joltSpecification(),
        write(config.headers().stream().map(Header::fromDomain).toList(), "headers"),
        write(HttpClient.fromDomain(config.httpClientOptions()), "http client options"),
        write(Proxy.fromDomain(config.proxy()), "proxy options"),
        write(Ssl.fromDomain(config.ssl()), "ssl options"),
        timestamp(config.lastRunAt()),
        config.lastStatus() == null ? null : config.lastStatus().name(),
        config.lastError()
    };
  }

  @Override
  public List<ApiConfig> findAllEnabled() {
    // Enabled is bound as the parameter true, and each row is paired with its api_id.
    return jdbcTemplate.query(
        "SELECT " + COLUMNS + " FROM " + tableName + " WHERE enabled = ?",
        (rs, rowNum) -> new ApiConfig(rs.getString("api_id"), readConfig(rs, rowNum)),
        true);
  }

  /**
   * A null or blank JSON column falls back to an empty header list, default HTTP client options, a
   * disabled proxy or default SSL options. A stored method or status name that matches no enum
   * constant makes valueOf throw, and a NULL enabled column reads as false through getBoolean.
   */
  private DynamicPropertyProviderConfig readConfig(ResultSet rs, int rowNum) throws SQLException {
    var method = rs.getString("method");
    var lastStatus = rs.getString("last_status");
    List<Header> headers = read(rs.getString("headers"), new TypeReference<List<Header>>() {}, "headers");
    HttpClient httpClient = read(rs.getString("http_client_options"), new TypeReference<HttpClient>() {}, "http client options");
    Proxy proxy = read(rs.getString("proxy_options"), new TypeReference<Proxy>() {}, "proxy options");
    Ssl ssl = read(rs.getString("ssl_options"), new TypeReference<Ssl>() {}, "ssl options");
    return new DynamicPropertyProviderConfig(
        rs.getBoolean("enabled"),
        rs.getString("url"),
        method == null ? null : DynamicPropertyProviderConfig.HttpMethod.valueOf(method),
        headers == null ? List.of() : headers.stream().map(Header::toDomain).toList(),
        rs.getString("body"),
        rs.getString("cron_schedule"),
        rs.getString("jolt_specification"),
        httpClient == null ? HttpClientOptions.defaults() : httpClient.toDomain(),
        proxy == null ? ProxyOptions.disabled() : proxy.toDomain(),
        ssl == null ? SslOptions.defaults() : ssl.toDomain(),
        instant(rs.getTimestamp("last_run_at")),
        lastStatus == null ? null : DynamicPropertyProviderConfig.PollStatus.valueOf(lastStatus),
        rs.getString("last_error"));
  }

  /**
   * Failures are rethrown unchecked, with the label naming which column's value could not be
   * written.
   */
  private String write(Object value, String what) {
    try {
      return objectMapper.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Unable to serialize " + what, e);
    }
  }

  private <T> @Nullable T read(@Nullable String json, TypeReference<T> type, String what) {
    // Blank text is treated like NULL, so readConfig falls back to defaults instead of failing on
    // empty JSON.
    if (json == null || json.isBlank()) {
      return null;
    }
    try {
      return objectMapper.readValue(json, type);
    } catch (JsonProcessingException e) {
      throw new IllegalStateException("Unable to deserialize " + what, e);
    }
  }

  /**
   * Null-preserving conversion so an unset last run time stays SQL NULL.
   */
  private static @Nullable Timestamp timestamp(@Nullable Instant instant) {
    return instant == null ? null : Timestamp.from(instant);
  }

  /**
   * Null-preserving counterpart used when reading last_run_at.
   */
  private static @Nullable Instant instant(@Nullable Timestamp timestamp) {
    return timestamp == null ? null : timestamp.toInstant();
  }
}
