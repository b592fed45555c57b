/*
 * Runs SCIM syncs end to end against a local directory of three users and one group: full imports,
 * run lookups, cancellation, purging and scheduled starts. The host and the directory are shared,
 * but every test gets a new environment, so entity counts and run listings only see that test's
 * own data. create() makes a connection with optional extra fields, and finished() polls the
 * connection's sync status until it reaches a terminal state.
 */
package com.mineza.gamma.authorization.scim;

import static org.assertj.core.api.Assertions.assertThat;

import io.gravitee.apim.host.scim.ScimDirectoryServer;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScimSyncsTest {

    static ScimHost host;
    static ScimDirectoryServer directory;

    @BeforeAll
    static void start() throws Exception {
        // Group g1 lists u1 and u2 as members, so two users get a group parent.
        directory = ScimDirectoryServer.start(
            "sync-token",
            List.of(List.of("u1", "alice", "alice-ext"), List.of("u2", "bob", "bob-ext"), List.of("u3", "carol", "carol-ext")),
            List.of(List.of("g1", "Admins", "u1", "u2"))
        );
        host = new ScimHost();
    }

    /** Each test syncs the same directory, so each works in its own environment. */
    @BeforeEach
    void freshEnvironment() {
        // Connections created before the change stay in the old environment, which calls no longer
        // reach.
        host.env = "env-" + UUID.randomUUID();
    }

    @AfterAll
    static void stop() {
        host.close();
        directory.close();
    }

    /**
     * extra is appended right after the token field, so it must be empty or start with a comma.
     */
    private String create(String slug, String extra) throws Exception {
        return host.call("POST", "/scim/connections",
            "{'name':'" + slug + "','slug':'" + slug + "','baseUrl':'" + directory.baseUrl() + "','token':'sync-token'" + extra + "}"
        ).json().path("id").asText();
    }

    private ScimHost.Reply finished(String connectionId) throws Exception {
        // Any of these statuses ends the poll; any other status, such as RUNNING, keeps it going
        // for up to 20 seconds.
        return host.await("/scim/syncs/" + connectionId, r -> List.of("SUCCESS", "FAILED", "TIMEOUT", "CANCELED").contains(r.json().path("status").asText()));
    }

    @Test
    void full_sync_imports_users_and_groups_with_membership() throws Exception {
        String id = create("full", "");

        ScimHost.Reply started = host.call("POST", "/scim/syncs/" + id, "{'full':true}");
        ScimHost.Reply done = finished(id);

        assertThat(started.status()).isEqualTo(202);
        assertThat(started.json().path("status").asText()).isEqualTo("RUNNING");
        assertThat(done.json().path("status").asText()).isEqualTo("SUCCESS");
        // Four entities were created: three users plus one group.
        assertThat(done.json().path("created").asLong()).isEqualTo(4);
        // Entities are keyed by the third value of each user entry and by the group's id, under a
        // source made from the slug.
        List<String> entities = host.jdbc().queryForList(
            "SELECT entity_id FROM authz_entities WHERE environment_id = ? AND source = ? ORDER BY entity_id", String.class, host.env, "scim.full");
        assertThat(entities).containsExactly("alice-ext", "bob-ext", "carol-ext", "g1");
        List<String> aliceGroups = host.jdbc().queryForList(
            "SELECT p.parent_entity_id FROM authz_entity_parents p JOIN authz_entities e ON e.id = p.entity_id " +
            "WHERE e.environment_id = ? AND e.entity_id = ? AND p.parent_entity_type = 'Group'", String.class, host.env, "alice-ext");
        assertThat(aliceGroups).containsExactly("g1");
    }

    @Test
    void reads_and_lists_runs() throws Exception {
        String id = create("runs", "");
        // No body is sent, so the sync starts with the endpoint's default options.
        host.call("POST", "/scim/syncs/" + id, null);
        String runId = finished(id).json().path("id").asText();

        ScimHost.Reply byId = host.call("GET", "/scim/syncs/runs/" + runId, null);
        ScimHost.Reply page = host.call("GET", "/scim/syncs/runs?connectionId=" + id, null);
        ScimHost.Reply latest = host.call("GET", "/scim/syncs/runs/_latest", null);

        assertThat(byId.json().path("connectionId").asText()).isEqualTo(id);
        // An exact match is safe because this environment holds only this connection and its
        // single run.
        assertThat(page.json().path("data").findValuesAsText("id")).containsExactly(runId);
        assertThat(latest.json().findValuesAsText("id")).contains(runId);
    }

    @Test
    void cancels_a_running_sync() throws Exception {
        String id = create("cancel", "");
        // With no run in progress, cancelling answers 409.
        assertThat(host.call("DELETE", "/scim/syncs/" + id, null).status()).isEqualTo(409);
        // Slowing the directory's answers keeps the sync running long enough for the cancel
        // request to arrive during it.
        directory.delayMillis = 400;
        try {
            host.call("POST", "/scim/syncs/" + id, null);
            ScimHost.Reply cancel = host.call("DELETE", "/scim/syncs/" + id, null);

            assertThat(cancel.status()).isEqualTo(202);
            assertThat(cancel.json().path("cancelRequested").asBoolean()).isTrue();
            assertThat(finished(id).json().path("status").asText()).isEqualTo("CANCELED");
        } finally {
            // Reset in finally because the directory is shared, and leaving the delay on would
            // slow later tests.
            directory.delayMillis = 0;
        }
    }

    @Test
    void purges_a_disabled_connection_principals() throws Exception {
        String id = create("purge", "");
        host.call("POST", "/scim/syncs/" + id, null);
        finished(id);
        // The connection is disabled before purging. The body repeats every field because this PUT
        // takes the whole connection, with no token, which is kept.
        host.call("PUT", "/scim/connections/" + id,
            "{'name':'purge','baseUrl':'" + directory.baseUrl() + "','authType':'BEARER','identifierAttributePath':'externalId'," +
            "'scope':'BOTH','enabled':false,'deactivateAbsent':true,'syncLimit':100,'paginationMode':'INDEX'}");

        ScimHost.Reply purge = host.call("POST", "/scim/syncs/" + id + "/_purge", "{'scope':'BOTH'}");
        ScimHost.Reply done = finished(id);

        assertThat(purge.status()).isEqualTo(202);
        // The status endpoint reports this connection's purge run, whose kind is PURGE.
        assertThat(done.json().path("kind").asText()).isEqualTo("PURGE");
        assertThat(done.json().path("status").asText()).isEqualTo("SUCCESS");
        assertThat(host.jdbc().queryForObject(
            "SELECT COUNT(*) FROM authz_entities WHERE environment_id = ? AND source = ?", Long.class, host.env, "scim.purge")).isZero();
    }

    @Test
    void the_scheduler_starts_a_due_sync() throws Exception {
        // The cron expression makes a slot fall due every minute.
        String id = create("cron", ",'cron':'* * * * *'");
        try {
            // Moving updated_at two minutes back makes a cron slot fall after it, so the
            // scheduler, ticking every second, finds the connection due without waiting for the
            // next minute.
            host.jdbc().update("UPDATE authz_scim_connections SET updated_at = ? WHERE id = ?",
                Timestamp.from(Instant.now().minusSeconds(120)), id);

            ScimHost.Reply run = host.await("/scim/syncs/" + id, r -> "SUCCESS".equals(r.json().path("status").asText()));

            assertThat(run.json().path("status").asText()).isEqualTo("SUCCESS");
            assertThat(run.json().path("triggeredBy").asText()).isEqualTo("system");
        } finally {
            // Deleted in finally so the scheduler stops starting new runs for it during later
            // tests.
            host.call("DELETE", "/scim/connections/" + id, null);
        }
    }
}
