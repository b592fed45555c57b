/*
 * Calls the identity use cases directly, taking each bean from the running HostServer's context.
 * They run against an AmManagementServer seeded with two domains in "am-env": "agents" with the
 * flag off and one identity provider, and "cimd" with the flag on. A local HttpServer serves a
 * client metadata document whose client_id is its own URL, and the CIMD tests resolve and register
 * that document. Most agent tests first call create, which builds a NewAgent with description "d"
 * and one redirect URI, then read, rename, bind, configure or delete the agent. HostServers
 * started inside single tests cover a host with no AM connection and a host bound to one domain.
 */
package com.mineza.gamma.module.aim.identity;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.identity.exception.AgentNotFoundException;
import com.mineza.gamma.module.aim.core.identity.exception.AmDomainNotAllowedException;
import com.mineza.gamma.module.aim.core.identity.exception.InvalidAgentRequestException;
import com.mineza.gamma.module.aim.core.identity.model.Agent;
import com.mineza.gamma.module.aim.core.identity.model.AgentType;
import com.mineza.gamma.module.aim.core.identity.model.NewAgent;
import com.mineza.gamma.module.aim.core.identity.use_case.SetJwksConfigUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.SetSpiffeConfigUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.agent.CreateAgentUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.agent.DeleteAgentUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.agent.GetAgentUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.agent.ListAgentsUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.agent.UpdateAgentUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.cimd.GetCimdStatusUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.cimd.ResolveCimdMetadataUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.connection.GetAmConnectionUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.identity_provider.ListIdentityProvidersUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.identity_provider.SetIdentityProviderUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.trust_domain.CreateTrustDomainUseCase;
import com.mineza.gamma.module.aim.core.identity.use_case.trust_domain.ListTrustDomainsUseCase;
import com.mineza.gamma.module.aim.rest.resource.identity.IdentityCalls;
import com.sun.net.httpserver.HttpServer;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.apim.host.am.AmManagementServer;
import io.gravitee.apim.plugin.gamma.api.identity.AmNotConfiguredException;
import jakarta.ws.rs.WebApplicationException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The identity jobs against the AM stand-in, taken from the host server's context (the module's root resource waits for other areas). */
class IdentityJobsTest {

    private static final String ORG = "DEFAULT";
    /**
     * A random id per class load, so agents and trust domains made here are kept under an
     * environment no other run uses.
     */
    private static final String ENV = "env-" + UUID.randomUUID();
    private static final String AM_ENV = "am-env";
    private static final String DOMAIN = "agents";
    /**
     * Registered below with the flag set to true, which is the domain cimd_status expects to
     * report enabled.
     */
    private static final String OTHER_DOMAIN = "cimd";

    private static AmManagementServer am;
    private static HttpServer documents;
    private static HostServer server;

    @BeforeAll
    static void start() throws Exception {
        // The token must match host.am.token, which the HostServer is given in this same method.
        am = AmManagementServer.start("am-token");
        am.addDomain(AM_ENV, DOMAIN, "Agents", "agents", false);
        am.addDomain(AM_ENV, OTHER_DOMAIN, "Cimd", "cimd", true);
        // Only DOMAIN gets an identity provider, so listing providers on it must yield exactly
        // this one.
        am.addIdentityProvider(AM_ENV, DOMAIN, "idp-1", "Corporate LDAP", "ldap-am-idp");
        // Port 0 lets the OS choose a free port; the handler and cimdUrl read it back through
        // getAddress().getPort().
        documents = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        documents.createContext("/client.json", exchange -> {
            // Built on each request from the bound port, so client_id always equals the address
            // the document was fetched from, the same string cimdUrl returns.
            String url = "http://127.0.0.1:" + documents.getAddress().getPort() + "/client.json";
            // scope is one space-separated string, "openid profile", which the resolved metadata
            // must expose as two separate scopes.
            byte[] body = ("{\"client_id\":\"" + url + "\",\"client_name\":\"Travel agent\",\"redirect_uris\":[\"https://app.test/cb\"]," +
                "\"grant_types\":[\"authorization_code\"],\"scope\":\"openid profile\",\"token_endpoint_auth_method\":\"none\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The exact byte length goes into the headers before the body is written, as
            // HttpExchange requires.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Started before the HostServer, so the document can be fetched by the time any test runs.
        documents.start();
        server = HostServer.start(HostSettings.forTests()
            .withProperty("host.am.url", am.baseUrl())
            .withProperty("host.am.token", "am-token")
            .withProperty("host.am.environment", AM_ENV));
    }

    @AfterAll
    static void stop() {
        // Closes in the reverse order of start.
        server.close();
        documents.stop(0);
        am.close();
    }

    /**
     * Looks the bean up on every call, so helpers and tests always use the context of the shared
     * server.
     */
    private static <T> T bean(Class<T> type) {
        return server.context().getBean(type);
    }

    private static String cimdUrl() {
        return "http://127.0.0.1:" + documents.getAddress().getPort() + "/client.json";
    }

    private static Agent create(String name, AgentType type) {
        return bean(CreateAgentUseCase.class)
            .execute(new CreateAgentUseCase.Input(ORG, ENV, DOMAIN, new NewAgent(name, "d", type, List.of("https://app.test/cb"), null, null, null, null, null, null)))
            .agent();
    }

    @Test
    void am_config_reports_the_connection_without_its_token() {
        GetAmConnectionUseCase.Output out = bean(GetAmConnectionUseCase.class).execute(new GetAmConnectionUseCase.Input(ORG));
        assertThat(out.baseUrl()).isEqualTo(am.baseUrl());
        // The connection is reported by its URL, environment and a token-present flag, and that
        // flag must be true here.
        assertThat(out.hasAccessToken()).isTrue();
        assertThat(out.environmentId()).isEqualTo(AM_ENV);
    }

    @Test
    void identity_providers_of_a_domain_are_listed() {
        // singleElement fails unless exactly one provider is listed, the one seeded in start.
        assertThat(bean(ListIdentityProvidersUseCase.class).execute(new ListIdentityProvidersUseCase.Input(ORG, ENV, DOMAIN)).identityProviders())
            .singleElement()
            .satisfies(idp -> assertThat(idp.name()).isEqualTo("Corporate LDAP"));
    }

    @Test
    void cimd_status_reads_the_domain_setting() {
        // Reads the flag each domain was seeded with: false for DOMAIN and true for OTHER_DOMAIN.
        assertThat(bean(GetCimdStatusUseCase.class).execute(new GetCimdStatusUseCase.Input(ORG, ENV, DOMAIN)).status().enabled()).isFalse();
        assertThat(bean(GetCimdStatusUseCase.class).execute(new GetCimdStatusUseCase.Input(ORG, ENV, OTHER_DOMAIN)).status().enabled()).isTrue();
    }

    @Test
    void cimd_validate_fetches_the_client_metadata_document() {
        // Uses OTHER_DOMAIN, the domain with the flag on, and resolves by fetching the document
        // served on cimdUrl().
        var metadata = bean(ResolveCimdMetadataUseCase.class).execute(new ResolveCimdMetadataUseCase.Input(ORG, ENV, OTHER_DOMAIN, cimdUrl())).metadata();
        assertThat(metadata.clientName()).isEqualTo("Travel agent");
        // The space-separated scope "openid profile" from the document is split into the two
        // entries checked here.
        assertThat(metadata.scopes()).containsExactly("openid", "profile");
    }

    @Test
    void trust_domains_are_created_then_listed() {
        // A random name keeps this trust domain apart from the one made in
        // am_refusals_keep_their_status_and_a_missing_connection_answers_503, which would
        // otherwise meet a 409.
        String name = "td-" + UUID.randomUUID();
        var created = bean(CreateTrustDomainUseCase.class)
            .execute(new CreateTrustDomainUseCase.Input(ORG, ENV, DOMAIN, name, "https://spiffe.test/jwks"))
            .trustDomain();
        // Given an HTTPS JWKS address, the trust domain reports its bundle source as "JWKS_URL".
        assertThat(created.bundleSource()).isEqualTo("JWKS_URL");
        // contains rather than containsExactly, because other tests add trust domains to the same
        // AM domain.
        assertThat(bean(ListTrustDomainsUseCase.class).execute(new ListTrustDomainsUseCase.Input(ORG, ENV, DOMAIN)).trustDomains())
            .extracting(td -> td.name())
            .contains(name);
    }

    @Test
    void agent_is_created_with_its_secret_once_and_listed() {
        Agent created = create("lister", AgentType.AUTONOMOUS);
        // The secret is returned by the create call; the GetAgentUseCase check at the end of this
        // test shows a later read returns it as null.
        assertThat(created.clientSecret()).isNotBlank();
        assertThat(created.subType()).isEqualTo("AUTONOMOUS");
        // Page 0 with 100 items is enough to include the new agent among those other tests create
        // in DOMAIN.
        var page = bean(ListAgentsUseCase.class).execute(new ListAgentsUseCase.Input(ORG, ENV, DOMAIN, 0, 100)).agents();
        assertThat(page.items()).extracting(Agent::id).contains(created.id());
        assertThat(bean(GetAgentUseCase.class).execute(new GetAgentUseCase.Input(ORG, ENV, DOMAIN, created.id())).agent().clientSecret()).isNull();
    }

    @Test
    void agent_is_renamed() {
        Agent created = create("before", AgentType.AUTONOMOUS);
        // The description is passed as null and comes back as "d", so a null field leaves the
        // stored value unchanged.
        Agent updated = bean(UpdateAgentUseCase.class).execute(new UpdateAgentUseCase.Input(ORG, ENV, DOMAIN, created.id(), "after", null)).agent();
        assertThat(updated.name()).isEqualTo("after");
        assertThat(updated.description()).isEqualTo("d");
    }

    @Test
    void agent_is_deleted_and_then_not_found() {
        Agent created = create("doomed", AgentType.AUTONOMOUS);
        bean(DeleteAgentUseCase.class).execute(new DeleteAgentUseCase.Input(ORG, ENV, DOMAIN, created.id()));
        // After deletion the lookup throws AgentNotFoundException instead of returning an empty
        // result.
        assertThatThrownBy(() -> bean(GetAgentUseCase.class).execute(new GetAgentUseCase.Input(ORG, ENV, DOMAIN, created.id())))
            .isInstanceOf(AgentNotFoundException.class);
    }

    @Test
    void identity_provider_is_set_on_a_user_facing_agent_only() {
        Agent embedded = create("embedded", AgentType.USER_EMBEDDED);
        Agent bound = bean(SetIdentityProviderUseCase.class).execute(new SetIdentityProviderUseCase.Input(ORG, ENV, DOMAIN, embedded.id(), "idp-1")).agent();
        // The bound agent lists exactly one identity-provider reference, with identity "idp-1".
        assertThat(bound.identityProviders()).extracting(Agent.AgentIdentityProviderRef::identity).containsExactly("idp-1");

        Agent autonomous = create("autonomous", AgentType.AUTONOMOUS);
        // The same binding on an AUTONOMOUS agent is refused with InvalidAgentRequestException.
        assertThatThrownBy(() -> bean(SetIdentityProviderUseCase.class).execute(new SetIdentityProviderUseCase.Input(ORG, ENV, DOMAIN, autonomous.id(), "idp-1")))
            .isInstanceOf(InvalidAgentRequestException.class);
    }

    @Test
    void jwks_then_spiffe_switch_the_client_authentication() throws Exception {
        Agent agent = create("keys", AgentType.HOSTED_DELEGATED);
        // A one-key set whose kid "k1" is looked for after the update.
        var jwks = new ObjectMapper().readTree("{\"keys\":[{\"kty\":\"OKP\",\"crv\":\"Ed25519\",\"x\":\"abc\",\"kid\":\"k1\"}]}");
        // Enabled, with an inline key set and no JWKS URI.
        Agent withJwks = bean(SetJwksConfigUseCase.class).execute(new SetJwksConfigUseCase.Input(ORG, ENV, DOMAIN, agent.id(), true, jwks, null)).agent();
        // Setting JWKS switches the token endpoint auth method to private_key_jwt and stores the
        // given keys.
        assertThat(withJwks.settings().oauth().tokenEndpointAuthMethod()).isEqualTo("private_key_jwt");
        assertThat(withJwks.settings().oauth().jwks().get("keys").get(0).get("kid").asText()).isEqualTo("k1");

        // Enabled, with a trust domain, an exact SPIFFE ID and a null last argument.
        Agent withSpiffe = bean(SetSpiffeConfigUseCase.class)
            .execute(new SetSpiffeConfigUseCase.Input(ORG, ENV, DOMAIN, agent.id(), true, "example.org", "spiffe://example.org/agent", null))
            .agent();
        assertThat(withSpiffe.settings().oauth().tokenEndpointAuthMethod()).isEqualTo("spiffe_jwt");
        // The SPIFFE switch clears the JWKS stored by the previous step and sets the auth method
        // to spiffe_jwt.
        assertThat(withSpiffe.settings().oauth().jwks()).isNull();
        // The subject match mode comes back as "EXACT" although the last input was null.
        assertThat(withSpiffe.settings().spiffe().subjectMatchMode()).isEqualTo("EXACT");
    }

    @Test
    void jwks_is_refused_for_a_user_embedded_agent_and_without_keys() {
        Agent embedded = create("nokeys", AgentType.USER_EMBEDDED);
        // A USER_EMBEDDED agent is refused JWKS even when a URI is given.
        assertThatThrownBy(() -> bean(SetJwksConfigUseCase.class).execute(new SetJwksConfigUseCase.Input(ORG, ENV, DOMAIN, embedded.id(), true, null, "https://k.test")))
            .isInstanceOf(InvalidAgentRequestException.class);
        Agent autonomous = create("emptykeys", AgentType.AUTONOMOUS);
        // An AUTONOMOUS agent with no key set and a blank " " URI is also refused, so whitespace
        // does not count as a URI.
        assertThatThrownBy(() -> bean(SetJwksConfigUseCase.class).execute(new SetJwksConfigUseCase.Input(ORG, ENV, DOMAIN, autonomous.id(), true, null, " ")))
            .isInstanceOf(InvalidAgentRequestException.class);
    }

    @Test
    void cimd_agent_takes_its_document_url_as_client_id() {
        // Only the name, USER_EMBEDDED type and document URL are given; the redirect URIs are left
        // null.
        NewAgent spec = new NewAgent("cimd agent", null, AgentType.USER_EMBEDDED, null, null, null, null, null, null, cimdUrl());
        Agent agent = bean(CreateAgentUseCase.class).execute(new CreateAgentUseCase.Input(ORG, ENV, OTHER_DOMAIN, spec)).agent();
        // The client id becomes the document URL, and the redirect URIs are taken from the
        // document's redirect_uris.
        assertThat(agent.clientId()).isEqualTo(cimdUrl());
        assertThat(agent.redirectUris()).containsExactly("https://app.test/cb");
    }

    @Test
    void am_refusals_keep_their_status_and_a_missing_connection_answers_503() {
        String name = "dup-" + UUID.randomUUID();
        var create = bean(CreateTrustDomainUseCase.class);
        // The first create succeeds; the same name is then sent again through IdentityCalls.run.
        create.execute(new CreateTrustDomainUseCase.Input(ORG, ENV, DOMAIN, name, "https://spiffe.test/jwks"));
        // IdentityCalls.run turns the AM refusal of the duplicate into a WebApplicationException
        // that keeps AM's 409 status.
        assertThatThrownBy(() -> IdentityCalls.run(() -> create.execute(new CreateTrustDomainUseCase.Input(ORG, ENV, DOMAIN, name, "https://spiffe.test/jwks"))))
            .isInstanceOfSatisfying(WebApplicationException.class, e -> assertThat(e.getResponse().getStatus()).isEqualTo(409));
        // An AmNotConfiguredException thrown inside run comes out as a WebApplicationException
        // with status 503.
        assertThatThrownBy(() -> IdentityCalls.run(() -> { throw new AmNotConfiguredException("AM is not configured for this organization"); }))
            .isInstanceOfSatisfying(WebApplicationException.class, e -> assertThat(e.getResponse().getStatus()).isEqualTo(503));
    }

    @Test
    void an_unconfigured_connection_answers_its_error() {
        // No host.am.* properties, and try-with-resources closes this extra host even if an
        // assertion fails.
        try (HostServer bare = HostServer.start(HostSettings.forTests())) {
            var list = bare.context().getBean(ListIdentityProvidersUseCase.class);
            // Directory calls throw AmNotConfiguredException, while the connection read still
            // answers with an empty baseUrl.
            assertThatThrownBy(() -> list.execute(new ListIdentityProvidersUseCase.Input(ORG, ENV, DOMAIN))).isInstanceOf(AmNotConfiguredException.class);
            assertThat(bare.context().getBean(GetAmConnectionUseCase.class).execute(new GetAmConnectionUseCase.Input(ORG)).baseUrl()).isEmpty();
        }
    }

    @Test
    void a_connection_bound_to_a_domain_hides_the_others() {
        // host.am.domain limits this host to DOMAIN, so a request for OTHER_DOMAIN throws
        // AmDomainNotAllowedException instead of reaching AM.
        try (HostServer bound = HostServer.start(HostSettings.forTests()
            .withProperty("host.am.url", am.baseUrl()).withProperty("host.am.token", "am-token")
            .withProperty("host.am.environment", AM_ENV).withProperty("host.am.domain", DOMAIN))) {
            var status = bound.context().getBean(GetCimdStatusUseCase.class);
            assertThatThrownBy(() -> status.execute(new GetCimdStatusUseCase.Input(ORG, ENV, OTHER_DOMAIN))).isInstanceOf(AmDomainNotAllowedException.class);
        }
    }
}
