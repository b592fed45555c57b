/*
 * Tests PDP management through the host. It checks creation with sharding tags and the conflicts
 * and tag checks on create. It also checks that deleting a PDP removes its target from the
 * policies, entities and schemas scoped to it.
 */
package com.mineza.gamma.authorization;

import static com.mineza.gamma.authorization.AuthzHost.json;
import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIf;

@EnabledIf("com.mineza.gamma.authorization.AuthzHost#mounted")
class AuthzPdpsTest {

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
     * Uses the targetPdpId as the name too. Neither value is escaped.
     */
    private static AuthzHost.Reply create(String targetPdpId, String tag) throws Exception {
        return host.call("POST", "/pdps", json("{'name':'" + targetPdpId + "','targetPdpId':'" + targetPdpId + "','tag':'" + tag + "'}"));
    }

    @Test
    void create_list_get_and_sharding_tags() throws Exception {
        String id = create("list-pdp", "eu-west").json().get("id").asText();
        // The same targetPdpId may be used again under another tag. Only a repeated pair, as on
        // the next line, gives 409.
        create("list-pdp", "us-east");
        assertThat(create("list-pdp", "eu-west").status()).isEqualTo(409);
        assertThat(host.call("GET", "/pdps", null).json().findValuesAsText("tag")).contains("eu-west", "us-east");
        assertThat(host.call("GET", "/pdps/" + id, null).json().get("status").asText()).isEqualTo("ACTIVE");
        assertThat(host.call("GET", "/pdps/sharding-tags", null).json().toString()).contains("eu-west", "us-east");
        // A tag with spaces and capitals gives 400.
        assertThat(create("other", "Not A Key").status()).isEqualTo(400);
    }

    @Test
    void delete_withdraws_its_scope_from_policies_entities_and_schemas() throws Exception {
        String id = create("del-pdp", "del-tag").json().get("id").asText();
        // Written in single quotes so it can be pasted inside a JSON array before json() converts
        // them.
        String target = "'del-pdp@del-tag'";
        String policy = host.call("POST", "/policies", json("{'name':'scoped','policyText':'permit(principal, action, resource);','targets':[" + target + "]}")).json().get("id").asText();
        host.call("POST", "/entities", json("{'entityId':'scoped','kind':'RESOURCE','entityType':'Doc','targets':[" + target + "]}"));
        String schema = host.call("POST", "/schemas", json("{'name':'s','schema':'entity Doc;','targets':[" + target + "]}")).json().get("id").asText();

        // Deleting the PDP gives 204, and the objects scoped to it survive with an empty target
        // list.
        assertThat(host.call("DELETE", "/pdps/" + id, null).status()).isEqualTo(204);
        assertThat(host.call("GET", "/pdps/" + id, null).status()).isEqualTo(404);
        assertThat(host.call("GET", "/policies/" + policy, null).json().get("targets")).isEmpty();
        assertThat(host.call("GET", "/entities/scoped", null).json().get("targets")).isEmpty();
        // The environment holds only this one schema, so the first targets array found is its own.
        assertThat(host.call("GET", "/schemas", null).json().findValues("targets").getFirst()).isEmpty();
        assertThat(schema).isNotBlank();
    }
}
