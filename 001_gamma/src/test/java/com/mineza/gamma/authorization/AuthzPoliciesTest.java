/*
 * Tests policy management through the host: create, list and get, refusal of text that does not
 * parse, and update. It also tests deploy and disable, which must record publish and unpublish
 * events, and delete. All tests share one environment, so policy names differ between tests.
 */
package com.mineza.gamma.authorization;

import static com.mineza.gamma.authorization.AuthzHost.json;
import static org.assertj.core.api.Assertions.assertThat;

import io.gravitee.apim.host.service.InMemoryEventRepository;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIf;

@EnabledIf("com.mineza.gamma.authorization.AuthzHost#mounted")
class AuthzPoliciesTest {

    /**
     * \\' in Java becomes \' and then the JSON escape \" after json(), giving Group::"eng".
     */
    private static final String PERMIT = "permit(principal in Group::\\'eng\\', action == Action::\\'read\\', resource);";

    private static AuthzHost host;

    @BeforeAll
    static void start() {
        host = new AuthzHost();
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /**
     * Asserts 201, so any helper call with a refused body fails the test at once.
     */
    private static String create(String name, String text, String targets) throws Exception {
        AuthzHost.Reply reply = host.call("POST", "/policies", json("{'name':'" + name + "','policyText':'" + text + "','targets':[" + targets + "]}"));
        assertThat(reply.status()).isEqualTo(201);
        return reply.json().get("id").asText();
    }

    @Test
    void create_list_and_get() throws Exception {
        String first = create("Read Docs", PERMIT, "");
        // The same name twice gives entity ids "policy.read-docs" and then "policy.read-docs-2".
        create("Read Docs", PERMIT, "");
        // perPage=50 so both new policies fit on the first page next to those of other tests.
        AuthzHost.Reply list = host.call("GET", "/policies?status=DRAFT&perPage=50", null);
        assertThat(list.json().findValuesAsText("entityId")).contains("policy.read-docs", "policy.read-docs-2");
        AuthzHost.Reply got = host.call("GET", "/policies/" + first, null);
        assertThat(got.json().get("status").asText()).isEqualTo("DRAFT");
        // A new policy is a DRAFT. With no targets its kind is GLOBAL.
        assertThat(got.json().get("kind").asText()).isEqualTo("GLOBAL");
    }

    @Test
    void a_text_that_does_not_parse_is_refused() throws Exception {
        // The text stops after "permit(principal,", so it is refused with 400 before anything is
        // stored.
        AuthzHost.Reply reply = host.call("POST", "/policies", json("{'name':'bad','policyText':'permit(principal,'}"));
        assertThat(reply.status()).isEqualTo(400);
        assertThat(reply.json().get("message").asText()).contains("does not parse");
    }

    @Test
    void update_keeps_the_entity_id() throws Exception {
        String id = create("Update me", PERMIT, "");
        // The entity id built from the first name, "policy.update-me", stays after the rename.
        AuthzHost.Reply updated = host.call("PUT", "/policies/" + id, json("{'name':'Renamed','policyText':'forbid(principal, action, resource);'}"));
        assertThat(updated.json().get("name").asText()).isEqualTo("Renamed");
        assertThat(updated.json().get("entityId").asText()).isEqualTo("policy.update-me");
        assertThat(updated.json().get("policyText").asText()).startsWith("forbid");
    }

    @Test
    void deploy_publishes_to_the_target_and_disable_withdraws() throws Exception {
        // A PDP must serve pol-pdp@pol-tag first, or creating a policy with that target would be
        // refused.
        assertThat(host.call("POST", "/pdps", json("{'name':'pdp','targetPdpId':'pol-pdp','tag':'pol-tag'}")).status()).isEqualTo(201);
        String id = create("Deployed", PERMIT, "'pol-pdp@pol-tag'");
        assertThat(host.call("POST", "/policies/" + id + "/deploy", null).json().get("status").asText()).isEqualTo("DEPLOYED");
        InMemoryEventRepository events = host.server.context().getBean(InMemoryEventRepository.class);
        // Deploying records a PUBLISH_AUTHZ event whose authz_object_id is the policy's entity id
        // "policy.deployed", not its id.
        assertThat(events.findAll()).anyMatch(e -> "policy.deployed".equals(e.getProperties().get("authz_object_id")) && e.getType().name().equals("PUBLISH_AUTHZ"));

        // Disabling records an UNPUBLISH_AUTHZ event for the same entity id. The earlier publish
        // event stays in the repository.
        assertThat(host.call("POST", "/policies/" + id + "/disable", null).json().get("status").asText()).isEqualTo("DISABLED");
        assertThat(events.findAll()).anyMatch(e -> "policy.deployed".equals(e.getProperties().get("authz_object_id")) && e.getType().name().equals("UNPUBLISH_AUTHZ"));
    }

    @Test
    void delete_removes_the_policy() throws Exception {
        String id = create("Delete me", PERMIT, "");
        assertThat(host.call("DELETE", "/policies/" + id, null).status()).isEqualTo(204);
        assertThat(host.call("GET", "/policies/" + id, null).status()).isEqualTo(404);
        // Deleting it a second time gives 404.
        assertThat(host.call("DELETE", "/policies/" + id, null).status()).isEqualTo(404);
    }
}
