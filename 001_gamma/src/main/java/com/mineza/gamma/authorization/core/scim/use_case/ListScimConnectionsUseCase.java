/*
 * Lists every SCIM connection in an environment together with each one's next scheduled run. It
 * loads all connections and the latest run per connection in two calls, then asks the schedule
 * service about each connection and gathers the times into a map keyed by connection id.
 */
package com.mineza.gamma.authorization.core.scim.use_case;

import com.mineza.gamma.authorization.api.AuthzValidators;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimScheduleDomainService;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.repository.ScimConnectionRepository;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;

import io.gravitee.apim.core.UseCase;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class ListScimConnectionsUseCase {

    private final ScimConnectionRepository repository;
    private final ScimSyncRunRepository runRepository;
    private final ScimScheduleDomainService schedule;

    public Output execute(Input input) {
        AuthzValidators.requireNonBlank(input.environmentId(), "environmentId");
        var connections = repository.findAll(input.environmentId());
        // Fetching the latest runs for the whole environment at once avoids a separate run lookup
        // for each connection.
        var latest = runRepository.findLatestPerConnection(input.environmentId());
        var nextRunAt = new HashMap<String, Instant>();
        for (var connection : connections) {
            // A connection with no recorded run makes get return null, which is passed on as "no
            // latest run". Connections for which the schedule service gives no time are left out
            // of the map rather than being mapped to null.
            schedule.nextRunAt(connection, latest.get(connection.id())).ifPresent(next -> nextRunAt.put(connection.id(), next));
        }
        return new Output(connections, nextRunAt);
    }

    public record Input(String environmentId) {}

    /**
     * nextRunAt holds entries only for connections that have a next run, so callers should treat a
     * missing key as "not scheduled".
     */
    public record Output(List<ScimConnection> connections, Map<String, Instant> nextRunAt) {}
}
