/*
 * Runs against a live host server to check that an authorization endpoint created on a PDP becomes
 * a started API with one published plan. It also checks that the endpoint is listed under the PDP,
 * that a second endpoint is refused, and that deleting the endpoint removes the API.
 */
package com.mineza.gamma.authorization;

import static com.mineza.gamma.authorization.AuthzHost.json;
import static org.assertj.core.api.Assertions.assertThat;

import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.apim.host.service.InMemoryApiRepository;
import io.gravitee.definition.model.v4.plan.PlanStatus;
import io.gravitee.repository.management.model.LifecycleState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIf;

/**
 * The test class is skipped entirely when the authorization module is not mounted.
 */
@EnabledIf("com.mineza.gamma.authorization.AuthzHost#mounted")
class AuthzEndpointsTest {

    /**
     * All tests in the class share one server and one environment.
     */
    private static AuthzHost host;

    @BeforeAll
    static void start() {
        host = new AuthzHost();
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @Test
    void create_list_and_delete_an_endpoint_of_a_pdp() throws Exception {
        String pdp = host.call("POST", "/pdps", json("{'name':'pdp','targetPdpId':'ep-pdp','tag':'ep-tag'}")).json().get("id").asText();
        // The path carries the random environment id, so it differs on every run.
        AuthzHost.Reply created = host.call("POST", "/pdps/" + pdp + "/endpoints", json("{'path':'/authz-" + host.env + "','name':'Endpoint'}"));
        assertThat(created.status()).isEqualTo(201);
        String apiId = created.json().get("id").asText();
        // The well-known path is the fixed prefix followed by the endpoint path without its
        // leading slash.
        assertThat(created.json().get("wellKnownPath").asText()).isEqualTo("/.well-known/authzen-configuration/authz-" + host.env);

        InMemoryApiRepository apis = host.server.context().getBean(InMemoryApiRepository.class);
        // Creating the endpoint leaves its backing API in the STARTED lifecycle state with exactly
        // one published plan.
        assertThat(apis.findById(apiId).orElseThrow().getLifecycleState()).isEqualTo(LifecycleState.STARTED);
        assertThat(host.server.context().getBean(PlanCrudService.class).findByApiId(apiId))
            .singleElement()
            .satisfies(plan -> assertThat(plan.getPlanDefinitionHttpV4().getStatus()).isEqualTo(PlanStatus.PUBLISHED));

        assertThat(host.call("GET", "/pdps/" + pdp + "/endpoints", null).json().findValuesAsText("id")).containsExactly(apiId);
        // A second endpoint on the same PDP gives 409, even with a different path.
        assertThat(host.call("POST", "/pdps/" + pdp + "/endpoints", json("{'path':'/other-" + host.env + "'}")).status()).isEqualTo(409);

        assertThat(host.call("DELETE", "/pdps/" + pdp + "/endpoints/" + apiId, null).status()).isEqualTo(204);
        // Deleting the endpoint also deletes its API from the repository.
        assertThat(apis.findById(apiId)).isEmpty();
    }
}
