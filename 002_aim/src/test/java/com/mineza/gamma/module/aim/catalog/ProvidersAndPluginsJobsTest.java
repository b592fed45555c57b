/*
 * Builds the providers and resources REST handlers as beans from the running host's context, then
 * calls their methods directly. `createBean` fills in their dependencies, but the private
 * `securityContext` field is set by reflection to an admin principal. The current organization and
 * environment are set on `GraviteeContext` before any handler call and are cleared after each
 * test. The test creates a provider and lists and reads it, then installs a resource plugin in the
 * in-memory plugin use case and reads back its id and schema.
 */
package com.mineza.gamma.module.aim.catalog;

import static org.assertj.core.api.Assertions.assertThat;

import com.mineza.gamma.module.aim.catalog.rest.pagination.PaginationParam;
import com.mineza.gamma.module.aim.core.provider.model.ProviderVisibility;
import com.mineza.gamma.module.aim.rest.resource.ProvidersResource;
import com.mineza.gamma.module.aim.rest.resource.ResourcesResource;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.CreateProviderRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.ProviderConnectionRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.ProviderResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.ProviderModelRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.resource.ResourcePluginDto;
import io.gravitee.apim.core.plugin.model.ResourcePlugin;
import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;
import io.gravitee.apim.host.service.InMemoryGetResourcePluginsUseCase;
import io.gravitee.rest.api.service.common.GraviteeContext;
import jakarta.ws.rs.core.SecurityContext;
import java.lang.reflect.Field;
import java.security.Principal;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The providers and resource plugin handlers no locator reaches, built from the mounted module's context as the container builds them. */
class ProvidersAndPluginsJobsTest {

    /**
     * A random environment makes the provider listing contain only the provider created here.
     */
    static final String ENV = "env-" + UUID.randomUUID();

    @AfterEach
    void clean() {
        GraviteeContext.cleanContext();
    }

    /**
     * Answers as user "admin". `isUserInRole` is true only for the ORGANIZATION:ADMIN role, the
     * connection is reported as not secure, and the scheme is basic.
     */
    static SecurityContext admin() {
        return new SecurityContext() {
            public Principal getUserPrincipal() { return () -> "admin"; }
            public boolean isUserInRole(String role) { return "ORGANIZATION:ADMIN".equals(role); }
            public boolean isSecure() { return false; }
            public String getAuthenticationScheme() { return BASIC_AUTH; }
        };
    }

    @Test
    void providers_are_created_listed_and_read_and_resource_plugins_listed_with_their_schema() throws Exception {
        try (HostServer server = HostServer.start(HostSettings.forTests())) {
            // These must be set before the handlers are called.
            GraviteeContext.setCurrentOrganization("DEFAULT");
            GraviteeContext.setCurrentEnvironment(ENV);
            var factory = server.context().getAutowireCapableBeanFactory();

            ProvidersResource providers = factory.createBean(ProvidersResource.class);
            // `getDeclaredField` throws `NoSuchFieldException` if the field is renamed, and
            // `setAccessible` is needed because the field is private.
            Field security = ProvidersResource.class.getDeclaredField("securityContext");
            security.setAccessible(true);
            security.set(providers, admin());
            // The provider name suffix is the first 8 characters of a random UUID, and the first
            // `ProviderVisibility` constant is used, whichever it is. The provider has an
            // OpenAI-compatible connection and a single model named llama3.
            var request = new CreateProviderRequest("Local LLM", "openai-" + UUID.randomUUID().toString().substring(0, 8), ProviderVisibility.values()[0],
                new ProviderConnectionRequest.OpenAiCompatible("http://203.0.113.10/v1", null), null, List.of(new ProviderModelRequest("llama3", "llama3")));
            var created = (ProviderResponse) providers.create(request).getEntity();
            // Page 1 with a size of 20 is expected to hold exactly the created provider.
            assertThat(providers.list(null, new PaginationParam(1, 20)).data()).extracting(ProviderResponse::id).containsExactly(created.id());
            assertThat(((ProviderResponse) providers.get(created.id()).getEntity()).name()).isEqualTo("Local LLM");

            // Installs a plugin with its JSON schema into the in-memory plugin use case. The
            // resources handler is expected to list its id and return the schema text unchanged.
            server.context().getBean(InMemoryGetResourcePluginsUseCase.class)
                .install(new ResourcePlugin("cache-redis", "Redis cache", null, null, "cache", true), "{\"type\":\"object\"}");
            ResourcesResource resources = factory.createBean(ResourcesResource.class);
            assertThat(resources.listPlugins()).extracting(ResourcePluginDto::id).containsExactly("cache-redis");
            assertThat(resources.getPluginSchema("cache-redis")).isEqualTo("{\"type\":\"object\"}");
        }
    }
}
