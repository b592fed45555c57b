// Stand-in for the host's identity providers: a directory of provider users kept in memory, found by reference.
package io.gravitee.apim.host.service;

import io.gravitee.rest.api.model.providers.User;
import io.gravitee.rest.api.service.IdentityService;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class InMemoryIdentityService implements IdentityService {

    private final Map<String, User> byReference = new ConcurrentHashMap<>();

    @Override
    public Optional<User> findByReference(String reference) {
        return Optional.ofNullable(byReference.get(reference));
    }

    /** Adds a provider user to the directory, under its reference. */
    public void add(User user) {
        byReference.put(user.getReference(), user);
    }
}
