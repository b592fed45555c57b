// Stand-in for the host's notifier-based notification settings, kept in memory.
package io.gravitee.apim.host.service;

import io.gravitee.repository.management.model.NotificationReferenceType;
import io.gravitee.rest.api.model.notification.GenericNotificationConfigEntity;
import io.gravitee.rest.api.service.GenericNotificationConfigService;
import io.gravitee.rest.api.service.NotifierService;
import io.gravitee.rest.api.service.exceptions.InvalidDataException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.stereotype.Component;

@Component
public class InMemoryGenericNotificationConfigService implements GenericNotificationConfigService {

    private final Map<String, GenericNotificationConfigEntity> configs = new ConcurrentHashMap<>();
    private final NotifierService notifierService;

    public InMemoryGenericNotificationConfigService(NotifierService notifierService) {
        this.notifierService = notifierService;
    }

    @Override
    public GenericNotificationConfigEntity create(GenericNotificationConfigEntity config) {
        requireValid(config);
        config.setId(UUID.randomUUID().toString());
        configs.put(config.getId(), config);
        return config;
    }

    @Override
    public GenericNotificationConfigEntity update(GenericNotificationConfigEntity config) {
        GenericNotificationConfigEntity current = findById(config.getId());
        requireValid(config);
        config.setReferenceType(current.getReferenceType());
        config.setReferenceId(current.getReferenceId());
        configs.put(config.getId(), config);
        return config;
    }

    @Override
    public void delete(String id, NotificationReferenceType referenceType, String referenceId) {
        GenericNotificationConfigEntity current = findById(id);
        if (!referenceType.name().equals(current.getReferenceType()) || !referenceId.equals(current.getReferenceId())) {
            throw new InvalidDataException("Notification [" + id + "] does not belong to " + referenceType + " " + referenceId);
        }
        configs.remove(id);
    }

    @Override
    public GenericNotificationConfigEntity findById(String id) {
        GenericNotificationConfigEntity config = id == null ? null : configs.get(id);
        if (config == null) {
            throw new InvalidDataException("Notification [" + id + "] cannot be found");
        }
        return config;
    }

    @Override
    public List<GenericNotificationConfigEntity> findByReference(NotificationReferenceType referenceType, String referenceId) {
        return configs.values().stream()
            .filter(c -> referenceType.name().equals(c.getReferenceType()) && referenceId.equals(c.getReferenceId()))
            .sorted(Comparator.comparing(GenericNotificationConfigEntity::getName))
            .toList();
    }

    private void requireValid(GenericNotificationConfigEntity config) {
        if (config.getName() == null || config.getName().isBlank()) {
            throw new InvalidDataException("A notification needs a name");
        }
        if (notifierService.list().stream().noneMatch(n -> n.getId().equals(config.getNotifier()))) {
            throw new InvalidDataException("Unknown notifier [" + config.getNotifier() + "]");
        }
    }
}
