/*
 * Writes authorization changes into the host's event repositories. The payload is serialized once.
 * For each target, two events are then written with the same type, properties and body. One is a
 * new history entry with a random id; the other is a latest entry whose id is fixed per kind,
 * object and target. Serialization and repository failures surface as AuthzEventPublishException.
 */
package com.mineza.gamma.authorization.event;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.authorization.api.AuthzEventPublisher;

import io.gravitee.repository.exceptions.TechnicalException;
import io.gravitee.repository.management.api.EventLatestRepository;
import io.gravitee.repository.management.api.EventRepository;
import io.gravitee.repository.management.model.Event;
import io.gravitee.repository.management.model.EventType;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

/**
 * Publishes authorization changes as host events: one per target, appended to the history and written
 * to the latest slot of that object and target, which the gateways of the target sync from.
 */
@RequiredArgsConstructor
public class EventRepositoryAuthzEventPublisher implements AuthzEventPublisher {

    private final EventRepository eventRepository;
    private final EventLatestRepository eventLatestRepository;
    private final ObjectMapper objectMapper;

    @Override
    public void publish(String environmentId, String kind, String action, String objectId, Set<String> targets, Object payload) {
        // No targets means nothing is serialized or written.
        if (targets == null || targets.isEmpty()) {
            return;
        }
        // Only the exact action "DEPLOY" publishes; any other value, including "deploy" or null,
        // unpublishes.
        EventType type = "DEPLOY".equals(action) ? EventType.PUBLISH_AUTHZ : EventType.UNPUBLISH_AUTHZ;
        String body;
        try {
            body = payload == null ? null : objectMapper.writeValueAsString(payload);
        } catch (JsonProcessingException e) {
            throw new AuthzEventPublishException("Unable to serialize the " + kind + " " + objectId, e);
        }
        for (String target : targets) {
            // A fresh map is built per target, since each event carries its own target.
            Map<String, String> properties = new LinkedHashMap<>();
            properties.put("authz_kind", kind);
            properties.put("authz_object_id", objectId);
            properties.put("authz_target", target);
            try {
                eventRepository.create(event(UUID.randomUUID().toString(), type, environmentId, properties, body));
                // The fixed id makes a later publish overwrite this slot: kind policy, object p1
                // and target t1 give "policy:p1@t1".
                eventLatestRepository.createOrUpdate(event(kind + ":" + objectId + "@" + target, type, environmentId, properties, body));
            } catch (TechnicalException e) {
                // A failure stops the loop, and targets already handled keep the events written
                // for them.
                throw new AuthzEventPublishException("Unable to publish the " + kind + " " + objectId + " to " + target, e);
            }
        }
    }

    private static Event event(String id, EventType type, String environmentId, Map<String, String> properties, String payload) {
        Event event = new Event();
        // The history and latest events share one creation and update time.
        Date now = new Date();
        event.setId(id);
        event.setType(type);
        event.setEnvironments(Set.of(environmentId));
        event.setProperties(properties);
        event.setPayload(payload);
        event.setCreatedAt(now);
        event.setUpdatedAt(now);
        return event;
    }
}
