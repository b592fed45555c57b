/*
 * Covers the SCIM connection endpoints against a local directory server: create, list, update,
 * delete, limits, provider discovery, capability refresh and connection probes. One host and one
 * environment are shared by all tests, so each test creates its connection with its own slug,
 * because a reused slug is refused. The directory accepts only one bearer token, which lets the
 * probe test tell a wrong token from an unreachable server.
 */
package com.mineza.gamma.authorization.scim;

import static org.assertj.core.api.Assertions.assertThat;

import io.gravitee.apim.host.scim.ScimDirectoryServer;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ScimConnectionsTest {

    static ScimHost host;
    static ScimDirectoryServer directory;

    @BeforeAll
    static void start() throws Exception {
        // Each user entry is an id, a name and a third value, and each group entry is an id, a
        // name and then member ids; three resources in all.
        directory = ScimDirectoryServer.start(
            "right-token",
            List.of(List.of("u1", "alice", "alice-ext"), List.of("u2", "bob", "bob-ext")),
            List.of(List.of("g1", "Admins", "u1"))
        );
        host = new ScimHost();
    }

    @AfterAll
    static void stop() {
        host.close();
        directory.close();
    }

    /**
     * The 201 check makes a failed creation fail the calling test at once instead of passing on an
     * empty id.
     */
    private String create(String slug) throws Exception {
        ScimHost.Reply created = host.call("POST", "/scim/connections",
            "{'name':'HR " + slug + "','slug':'" + slug + "','baseUrl':'" + directory.baseUrl() + "','token':'right-token'}");
        assertThat(created.status()).isEqualTo(201);
        return created.json().path("id").asText();
    }

    @Test
    void creates_two_connections_and_refuses_a_used_slug() throws Exception {
        String first = create("create-a");
        String second = create("create-b");

        assertThat(first).isNotEqualTo(second);
        ScimHost.Reply again = host.call("POST", "/scim/connections",
            "{'name':'x','slug':'create-a','baseUrl':'" + directory.baseUrl() + "','token':'right-token'}");
        assertThat(again.status()).isEqualTo(409);
        ScimHost.Reply got = host.call("GET", "/scim/connections/" + first, null);
        // The source is derived from the slug, discovery already ran during creation, and the
        // stored token is never returned.
        assertThat(got.json().path("source").asText()).isEqualTo("scim.create-a");
        assertThat(got.json().path("discovery").path("outcome").asText()).isEqualTo("DISCOVERED");
        assertThat(got.json().has("token")).isFalse();
    }

    @Test
    void lists_connections() throws Exception {
        String id = create("list-a");

        ScimHost.Reply list = host.call("GET", "/scim/connections", null);

        assertThat(list.status()).isEqualTo(200);
        // A contains check, since connections made by other tests in the same environment also
        // appear in the list.
        assertThat(list.json().findValuesAsText("id")).contains(id);
    }

    @Test
    void updates_a_connection_keeping_its_token_and_slug() throws Exception {
        String id = create("update-a");

        // The body has no token and tries to change the slug; the checks below show the slug is
        // kept, and the probe that passes only connectionId still authorizes with the stored
        // token.
        ScimHost.Reply updated = host.call("PUT", "/scim/connections/" + id,
            "{'name':'Renamed','slug':'other','baseUrl':'" + directory.baseUrl() + "','authType':'BEARER','identifierAttributePath':'externalId'," +
            "'scope':'BOTH','enabled':true,'deactivateAbsent':true,'syncLimit':100,'paginationMode':'INDEX'}");

        assertThat(updated.status()).isEqualTo(200);
        assertThat(updated.json().path("name").asText()).isEqualTo("Renamed");
        assertThat(updated.json().path("slug").asText()).isEqualTo("update-a");
        ScimHost.Reply probe = host.call("POST", "/scim/connections/_test",
            "{'baseUrl':'" + directory.baseUrl() + "','connectionId':'" + id + "','syncLimit':0}");
        assertThat(probe.json().path("authorized").asBoolean()).isTrue();
    }

    @Test
    void deletes_a_connection() throws Exception {
        String id = create("delete-a");

        assertThat(host.call("DELETE", "/scim/connections/" + id, null).status()).isEqualTo(204);
        assertThat(host.call("GET", "/scim/connections/" + id, null).status()).isEqualTo(404);
        // Deleting a missing connection answers 204 again, even though reading it answers 404.
        assertThat(host.call("DELETE", "/scim/connections/" + id, null).status()).isEqualTo(204);
    }

    @Test
    void tells_the_sync_limit() throws Exception {
        ScimHost.Reply limits = host.call("GET", "/scim/connections/_limits", null);

        // The upper bound that syncLimit values are held to under the test settings.
        assertThat(limits.json().path("maxSyncLimit").asInt()).isEqualTo(1000);
    }

    @Test
    void discovers_a_provider_by_url() throws Exception {
        ScimHost.Reply found = host.call("POST", "/scim/connections/_discover", "{'baseUrl':'" + directory.baseUrl() + "'}");

        assertThat(found.status()).isEqualTo(200);
        assertThat(found.json().path("outcome").asText()).isEqualTo("DISCOVERED");
        assertThat(found.json().path("authenticationSchemes").get(0).path("type").asText()).isEqualTo("oauthbearertoken");
    }

    @Test
    void refreshes_and_reads_capabilities() throws Exception {
        String id = create("caps-a");

        ScimHost.Reply refreshed = host.call("POST", "/scim/connections/" + id + "/_discover", null);
        ScimHost.Reply read = host.call("GET", "/scim/connections/" + id + "/_capabilities", null);

        assertThat(refreshed.status()).isEqualTo(200);
        // Either an absent or a null failure field counts as no failure.
        assertThat(refreshed.json().path("failure").isMissingNode() || refreshed.json().path("failure").isNull()).isTrue();
        assertThat(read.json().path("outcome").asText()).isEqualTo("DISCOVERED");
        // The directory does not advertise filter support, so the capability is reported as
        // UNSUPPORTED rather than left out.
        assertThat(read.json().path("capabilities").path("filter").path("supported").asText()).isEqualTo("UNSUPPORTED");
    }

    @Test
    void tests_a_connection_and_reports_a_wrong_token() throws Exception {
        // The directory holds 3 resources (2 users and 1 group), and a syncLimit of 2 is below
        // that, so the probe reports overLimit.
        ScimHost.Reply ok = host.call("POST", "/scim/connections/_test",
            "{'baseUrl':'" + directory.baseUrl() + "','token':'right-token','syncLimit':2}");
        // A wrong token still reaches the server, so reachable stays true while authorized is
        // false and the detail carries the 401 status.
        ScimHost.Reply wrong = host.call("POST", "/scim/connections/_test",
            "{'baseUrl':'" + directory.baseUrl() + "','token':'wrong-token','syncLimit':0}");

        assertThat(ok.json().path("reachable").asBoolean()).isTrue();
        assertThat(ok.json().path("totalResults").asLong()).isEqualTo(3);
        assertThat(ok.json().path("overLimit").asBoolean()).isTrue();
        assertThat(wrong.json().path("reachable").asBoolean()).isTrue();
        assertThat(wrong.json().path("authorized").asBoolean()).isFalse();
        assertThat(wrong.json().path("detail").asText()).contains("HTTP 401");
    }
}
