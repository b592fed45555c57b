// Stand-in for the host's API notifications: an update reaches the users and notifiers following the API_UPDATED hook;
// the deliveries are kept in memory.
package io.gravitee.apim.host.service;

import io.gravitee.repository.management.model.NotificationReferenceType;
import io.gravitee.rest.api.model.v4.api.GenericApiEntity;
import io.gravitee.rest.api.service.GenericNotificationConfigService;
import io.gravitee.rest.api.service.PortalNotificationConfigService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.notification.ApiHook;
import io.gravitee.rest.api.service.v4.ApiNotificationService;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.springframework.stereotype.Component;

@Component
public class InMemoryApiNotificationService implements ApiNotificationService {

    private final PortalNotificationConfigService portal;
    private final GenericNotificationConfigService generic;
    /** api id -> "user:<id>" or "notifier:<notification id>" per delivery */
    private final Map<String, List<String>> deliveries = new ConcurrentHashMap<>();

    public InMemoryApiNotificationService(PortalNotificationConfigService portal, GenericNotificationConfigService generic) {
        this.portal = portal;
        this.generic = generic;
    }

    public List<String> deliveries(String apiId) {
        return List.copyOf(deliveries.getOrDefault(apiId, List.of()));
    }

    @Override
    public void triggerUpdateNotification(ExecutionContext executionContext, GenericApiEntity api) {
        String hook = ApiHook.API_UPDATED.name();
        List<String> sent = deliveries.computeIfAbsent(api.getId(), id -> new CopyOnWriteArrayList<>());
        portal.findByReference(NotificationReferenceType.API, api.getId()).stream()
            .filter(c -> c.getHooks() != null && c.getHooks().contains(hook))
            .forEach(c -> sent.add("user:" + c.getUser()));
        generic.findByReference(NotificationReferenceType.API, api.getId()).stream()
            .filter(c -> c.getHooks() != null && c.getHooks().contains(hook))
            .forEach(c -> sent.add("notifier:" + c.getId()));
    }
}
