// Stand-in for the host's portal notification settings: one setting per user and reference, kept in memory.
package io.gravitee.apim.host.service;

import io.gravitee.repository.management.model.NotificationReferenceType;
import io.gravitee.rest.api.model.notification.NotificationConfigType;
import io.gravitee.rest.api.model.notification.PortalNotificationConfigEntity;
import io.gravitee.rest.api.service.PortalNotificationConfigService;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class InMemoryPortalNotificationConfigService implements PortalNotificationConfigService {

    private final Map<String, PortalNotificationConfigEntity> configs = new ConcurrentHashMap<>();

    @Override
    public PortalNotificationConfigEntity findById(String user, NotificationReferenceType referenceType, String referenceId) {
        PortalNotificationConfigEntity saved = configs.get(key(user, referenceType.name(), referenceId));
        if (saved != null) {
            return saved;
        }
        PortalNotificationConfigEntity empty = new PortalNotificationConfigEntity();
        empty.setConfigType(NotificationConfigType.PORTAL);
        empty.setReferenceType(referenceType.name());
        empty.setReferenceId(referenceId);
        empty.setUser(user);
        empty.setHooks(List.of());
        empty.setGroups(List.of());
        return empty;
    }

    @Override
    public List<PortalNotificationConfigEntity> findByReference(NotificationReferenceType referenceType, String referenceId) {
        return configs.values().stream().filter(c -> referenceType.name().equals(c.getReferenceType()) && referenceId.equals(c.getReferenceId())).toList();
    }

    @Override
    public PortalNotificationConfigEntity save(PortalNotificationConfigEntity config) {
        String key = key(config.getUser(), config.getReferenceType(), config.getReferenceId());
        // A setting without hooks is no setting at all.
        if (config.getHooks() == null || config.getHooks().isEmpty()) {
            configs.remove(key);
        } else {
            configs.put(key, config);
        }
        return config;
    }

    private static String key(String user, String referenceType, String referenceId) {
        return user + "|" + referenceType + "|" + referenceId;
    }
}
