/*
 * Checks that the identity-management user sync copies users and groups into authorization
 * entities, and that only one sync can run at a time. A local management server is seeded with one
 * domain, two users and a group that holds user-1, and the ScimHost is pointed at it through
 * host.am properties. The first test starts a sync, polls until the status leaves PENDING and then
 * reads the entity tables directly. The second test plants a pending job of the same type so that
 * the start endpoint refuses.
 */
package com.mineza.gamma.authorization.scim;

import static org.assertj.core.api.Assertions.assertThat;

import io.gravitee.apim.core.async_job.crud_service.AsyncJobCrudService;
import io.gravitee.apim.core.async_job.model.AsyncJob;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.apim.host.am.AmManagementServer;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The identity server's users and groups copied into entities, through the AM stand-in of stubs/host. */
class AmUserSyncTest {

    /**
     * The server and the host are static and shared by both tests, so a job left unfinished by one
     * test would block the other.
     */
    static AmManagementServer am;
    static ScimHost host;

    @BeforeAll
    static void start() {
        // The token passed here must equal host.am.token below, or the host's calls to the server
        // are refused.
        am = AmManagementServer.start("am-token");
        am.addDomain("am-env", "dom", "Domain", "dom", false);
        am.addUser("am-env", "dom", "user-1", "alice", "Alice", "alice@example.test");
        am.addUser("am-env", "dom", "user-2", "bob", "Bob", "bob@example.test");
        am.addGroup("am-env", "dom", "group-1", "Admins", List.of("user-1"));
        // These four properties link the host to the seeded data: the base URL and the token, plus
        // the environment and domain keys that were given to the add methods.
        host = new ScimHost(HostSettings.forTests()
            .withProperty("host.am.url", am.baseUrl())
            .withProperty("host.am.token", "am-token")
            .withProperty("host.am.environment", "am-env")
            .withProperty("host.am.domain", "dom"));
    }

    @AfterAll
    static void stop() {
        host.close();
        am.close();
    }

    @Test
    void starts_a_sync_and_reports_its_status() throws Exception {
        ScimHost.Reply started = host.call("POST", "/users/sync", null);
        // Polling stops when the status leaves PENDING or after 20 seconds; after a timeout the
        // status is still PENDING and the SUCCESS check below fails on it.
        ScimHost.Reply status = host.await("/users/sync", r -> !"PENDING".equals(r.json().path("status").asText()));

        assertThat(started.status()).isEqualTo(202);
        assertThat(status.json().path("status").asText()).isEqualTo("SUCCESS");
        // Entity parent rows carry group membership, so the group-1 membership seeded above must
        // appear as user-1's only parent.
        List<String> parents = host.jdbc().queryForList(
            "SELECT p.parent_entity_id FROM authz_entity_parents p JOIN authz_entities e ON e.id = p.entity_id " +
            "WHERE e.environment_id = ? AND e.entity_id = ? AND e.source = 'gravitee_am'", String.class, host.env, "user-1");
        assertThat(parents).containsExactly("group-1");
        // Three rows: two users plus one group.
        assertThat(host.jdbc().queryForObject(
            "SELECT COUNT(*) FROM authz_entities WHERE environment_id = ? AND source = 'gravitee_am'", Long.class, host.env)).isEqualTo(3);
    }

    @Test
    void a_second_start_while_one_runs_is_refused() throws Exception {
        AsyncJobCrudService jobs = host.server.context().getBean(AsyncJobCrudService.class);
        // The job type string and the PENDING status are what the start endpoint takes as a sync
        // already running in this environment.
        AsyncJob running = jobs.create(new AsyncJob(UUID.randomUUID().toString(), host.env, "DEFAULT", "admin",
            "AUTHZ_AM_USER_SYNC", AsyncJob.Status.PENDING, null, Instant.now(), Instant.now()));
        try {
            ScimHost.Reply second = host.call("POST", "/users/sync", null);

            assertThat(second.status()).isEqualTo(409);
            assertThat(second.json().path("error").asText()).isEqualTo("SyncAlreadyRunning");
        } finally {
            // The job is completed in finally, so a failed assertion still frees the environment
            // for later starts.
            jobs.update(running.complete());
        }
    }
}
