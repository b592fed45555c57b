// Stand-in for the host server: one Spring context (host beans + each module's configurations) behind Jersey on Grizzly.
package io.gravitee.apim.host;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import io.gravitee.apim.host.rest.AuthenticationFilter;
import io.gravitee.apim.host.rest.DomainExceptionMapper;
import io.gravitee.apim.host.rest.EndpointGuardFilter;
import io.gravitee.apim.host.rest.ManagementExceptionMapper;
import io.gravitee.apim.host.service.InMemoryUserService;
import io.gravitee.apim.plugin.gamma.api.GammaModule;
import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.Provider;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.server.model.Resource;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * Each module found by {@link ServiceLoader} brings the {@code @Configuration} classes under its package
 * into the context, and its root resource is mounted at
 * {@code /organizations/{orgId}/environments/{envId}/<module>}, where {@code <module>} is the last
 * segment of the module class's package.
 */
public final class HostServer implements AutoCloseable {

    public static final String MOUNT = "/organizations/{orgId}/environments/{envId}/";

    private final AnnotationConfigApplicationContext context;
    private final HttpServer httpServer;

    private HostServer(AnnotationConfigApplicationContext context, HttpServer httpServer) {
        this.context = context;
        this.httpServer = httpServer;
    }

    public static HostServer start(HostSettings settings) {
        List<GammaModule> modules = ServiceLoader.load(GammaModule.class).stream().map(ServiceLoader.Provider::get).toList();

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        Map<String, Object> properties = new HashMap<>(settings.properties());
        properties.put("host.jdbc.url", settings.jdbcUrl());
        properties.put("host.jdbc.username", settings.jdbcUsername());
        properties.put("host.jdbc.password", settings.jdbcPassword());
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("host", properties));
        context.register(HostConfiguration.class);
        for (GammaModule module : modules) {
            // Only the configurations the module itself ships (its own jar or class folder), not classes of other
            // class-path entries under the same package, such as its tests.
            scan(module.getClass().getPackageName(), Configuration.class)
                .stream()
                .filter(type -> sameOrigin(type, module.getClass()))
                .forEach(context::register);
        }
        context.refresh();
        AuthenticationFilter authentication = new AuthenticationFilter(settings.users());
        // The users who sign in are the host's users.
        authentication.userNames().forEach(context.getBean(InMemoryUserService.class)::add);

        ResourceConfig resourceConfig = new ResourceConfig();
        resourceConfig.property("contextConfig", context);
        resourceConfig.property(ServerProperties.BV_SEND_ERROR_IN_RESPONSE, true);
        resourceConfig.register(JacksonFeature.class);
        resourceConfig.register(new ObjectMapperResolver(objectMapper()));
        resourceConfig.register(MultiPartFeature.class);
        resourceConfig.register(authentication);
        resourceConfig.register(EndpointGuardFilter.class);
        resourceConfig.register(DomainExceptionMapper.class);
        resourceConfig.register(ManagementExceptionMapper.class);
        for (GammaModule module : modules) {
            Class<?> root = module.restResource();
            String name = module.getClass().getPackageName().substring(module.getClass().getPackageName().lastIndexOf('.') + 1);
            resourceConfig.registerResources(Resource.builder(root).path(MOUNT + name).build());
            Set<Class<?>> providers = new LinkedHashSet<>(scan(module.getClass().getPackageName(), Provider.class));
            providers.addAll(scan(root.getPackageName(), Provider.class));
            providers.forEach(resourceConfig::register);
        }

        URI uri = URI.create("http://" + settings.host() + ":" + settings.port() + "/");
        try {
            return new HostServer(context, GrizzlyHttpServerFactory.createHttpServer(uri, resourceConfig));
        } catch (RuntimeException e) {
            context.close();
            throw e;
        }
    }

    public int port() {
        return httpServer.getListeners().iterator().next().getPort();
    }

    public String baseUrl() {
        return "http://" + httpServer.getListeners().iterator().next().getHost() + ":" + port();
    }

    public ConfigurableApplicationContext context() {
        return context;
    }

    @Override
    public void close() {
        httpServer.shutdownNow();
        context.close();
    }

    public static ObjectMapper objectMapper() {
        return JsonMapper
            .builder()
            .findAndAddModules()
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.WRITE_DURATIONS_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();
    }

    private static List<Class<?>> scan(String basePackage, Class<? extends java.lang.annotation.Annotation> annotation) {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(annotation));
        return scanner
            .findCandidateComponents(basePackage)
            .stream()
            .map(BeanDefinition::getBeanClassName)
            .sorted()
            .<Class<?>>map(HostServer::load)
            .toList();
    }

    private static boolean sameOrigin(Class<?> type, Class<?> module) {
        return java.util.Objects.equals(
            type.getProtectionDomain().getCodeSource().getLocation(),
            module.getProtectionDomain().getCodeSource().getLocation()
        );
    }

    private static Class<?> load(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private record ObjectMapperResolver(ObjectMapper mapper) implements ContextResolver<ObjectMapper> {
        @Override
        public ObjectMapper getContext(Class<?> type) {
            return mapper;
        }
    }
}
