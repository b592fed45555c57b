// Stand-in for the host's path check: a path is refused when another API of the environment listens on it or under it.
package io.gravitee.apim.host.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.apim.core.api.domain_service.VerifyApiPathDomainService;
import io.gravitee.apim.core.api.model.Path;
import io.gravitee.apim.core.validation.Validator;
import io.gravitee.definition.model.v4.listener.Listener;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.repository.management.model.Api;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Component;

@Component
public class InMemoryVerifyApiPathDomainService implements VerifyApiPathDomainService {

    private final InMemoryApiRepository apiRepository;
    private final ObjectMapper objectMapper;

    public InMemoryVerifyApiPathDomainService(InMemoryApiRepository apiRepository, ObjectMapper objectMapper) {
        this.apiRepository = apiRepository;
        this.objectMapper = objectMapper;
    }

    @Override
    public Validator.Result<Input> validateAndSanitize(Input input) {
        List<Path> sanitized = input.paths().stream().map(p -> Path.builder().host(p.host()).path(Path.sanitizePath(p.path())).build()).toList();
        List<Validator.Error> severe = new ArrayList<>();
        for (Api api : apiRepository.findByEnvironment(input.environmentId())) {
            if (api.getId().equals(input.apiId()) || api.getDefinition() == null) {
                continue;
            }
            for (String used : pathsOf(api)) {
                for (Path path : sanitized) {
                    // Only paths are compared here, and hosts are ignored. The host's service also
                    // compares the hosts of the listeners, so the same path on different virtual
                    // hosts is not a clash there.
                    if (overlap(used, path.path())) {
                        severe.add(Validator.Error.severe("Path [" + path.path() + "] is already covered by the API " + api.getId() + " on [" + used + "]"));
                    }
                }
            }
        }
        return new Validator.Result<>(new Input(input.environmentId(), input.apiId(), sanitized), severe);
    }

    private List<String> pathsOf(Api api) {
        try {
            io.gravitee.definition.model.v4.Api definition = objectMapper.readValue(api.getDefinition(), io.gravitee.definition.model.v4.Api.class);
            List<String> paths = new ArrayList<>();
            for (Listener listener : definition.getListeners() == null ? List.<Listener>of() : definition.getListeners()) {
                if (listener instanceof HttpListener http && http.getPaths() != null) {
                    http.getPaths().forEach(p -> paths.add(Path.sanitizePath(p.getPath())));
                }
            }
            return paths;
        } catch (JsonProcessingException e) {
            return List.of();
        }
    }

    private static boolean overlap(String a, String b) {
        return a.equals(b) || a.startsWith(b.endsWith("/") ? b : b + "/") || b.startsWith(a.endsWith("/") ? a : a + "/");
    }
}
