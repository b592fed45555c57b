/*
 * Implements the gateway port on top of APIM's event store. publish and unpublish serialize a
 * Credential payload and write it twice: once as a new history event, and once into a
 * per-credential row of the latest-events table whose id is the credential id. publishedVersions
 * pages through the latest rows of publish type and maps each credential to its updatedAt and
 * allowed API ids, using UNREADABLE when a payload cannot be parsed. holds asks
 * ApimGatewayCredentialCopies about the same table. Because unpublish overwrites that row with an
 * unpublish type, the credential drops out of both type-filtered searches.
 */
package com.mineza.gamma.module.aim.infra.adapter.authprofile;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfile;
import com.mineza.gamma.module.aim.core.authprofile.port.service_provider.AuthProfileGatewayPort;

import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.common.utils.TimeProvider;
import io.gravitee.gamma.definition.credential.Credential;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.repository.exceptions.TechnicalException;
import io.gravitee.repository.management.api.EventLatestRepository;
import io.gravitee.repository.management.api.EventRepository;
import io.gravitee.repository.management.api.search.EventCriteria;
import io.gravitee.repository.management.model.Event;
import io.gravitee.repository.management.model.EventType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;

/**
 * Publishes credentials to the gateway as full JSON {@link Credential}
 * events (see {@link AuthProfileGatewayPort} for the port contract).
 */
@RequiredArgsConstructor
public class ApimAuthProfileGatewayAdapter implements AuthProfileGatewayPort {

    /**
     * Used only to warn about payloads that publishedVersions cannot read.
     */
    private static final Logger log = NodeLoggerFactory.getLogger(ApimAuthProfileGatewayAdapter.class);

    /**
     * Page size of the latest-publish scans.
     */
    static final int PAGE_SIZE = 100;

    /**
     * Publication position a payload that fails to deserialize is reported at
     * by {@link #publishedVersions}: older than any real event, so callers
     * always read it as stale and the sync replaces or removes it.
     */
    static final PublishedVersion UNREADABLE = new PublishedVersion(Instant.EPOCH, Set.of());

    private final EventRepository eventRepository;
    private final EventLatestRepository eventLatestRepository;
    private final ObjectMapper objectMapper;

    @Override
    public void publish(AuthProfile profile, Set<String> allowedApiIds) {
        emit(
            EventType.PUBLISH_CREDENTIAL,
            profile.environmentId(),
            profile.id(),
            wire(profile.environmentId(), profile.id(), profile.updatedAt())
                .encryptedSecret(profile.encryptedCredentials())
                .allowedApiIds(Set.copyOf(allowedApiIds))
                .build()
        );
    }

    @Override
    public void unpublish(String environmentId, UUID credentialId) {
        emit(
            EventType.UNPUBLISH_CREDENTIAL,
            environmentId,
            credentialId,
            wire(environmentId, credentialId, TimeProvider.instantNow()).build()
        );
    }

    @Override
    public boolean holds(String environmentId, UUID credentialId) {
        // A fresh ApimGatewayCredentialCopies is built on each call over the same latest-events
        // repository, and it keeps no state between calls.
        return new ApimGatewayCredentialCopies(eventLatestRepository).held(environmentId, credentialId);
    }

    @Override
    public Map<UUID, PublishedVersion> publishedVersions(String environmentId) {
        // Keyed by credential id. If two rows yield the same id, the later one in scan order wins
        // because put overwrites.
        var versions = new HashMap<UUID, PublishedVersion>();
        for (var event : latestPublishedCredentials(environmentId)) {
            // RuntimeException is caught as well, so a malformed id (UUID.fromString), a bad
            // timestamp (Instant.parse) or a missing field skips only this event rather than
            // aborting the whole scan.
            try {
                var wire = objectMapper.readValue(event.getPayload(), Credential.class);
                versions.put(
                    UUID.fromString(wire.getId()),
                    new PublishedVersion(Instant.parse(wire.getUpdatedAt()), wire.getAllowedApiIds())
                );
            } catch (JsonProcessingException | RuntimeException e) {
                log.warn(
                    "Unreadable credential event [{}] in environment [{}] ({}); reporting it as stale so the sync replaces or removes it",
                    event.getId(),
                    environmentId,
                    e.getClass().getSimpleName()
                );
                // If no credential id can be recovered from the row either, the event is left out
                // of the map entirely.
                credentialIdOf(event).ifPresent(id -> versions.put(id, UNREADABLE));
            }
        }
        return versions;
    }

    /**
     * Tries the CREDENTIAL_ID property first, then the event id; for rows that emit writes into
     * the latest table, both hold the credential id. A candidate that is not a UUID is skipped,
     * and an empty result means neither slot parsed.
     */
    private static Optional<UUID> credentialIdOf(Event event) {
        var fromProperty = event.getProperties() == null
            ? null
            : event.getProperties().get(Event.EventProperties.CREDENTIAL_ID.getValue());
        for (var candidate : new String[] { fromProperty, event.getId() }) {
            if (candidate != null) {
                try {
                    return Optional.of(UUID.fromString(candidate));
                } catch (IllegalArgumentException ignored) {
                    // not a credential id in this slot, try the next one
                }
            }
        }
        return Optional.empty();
    }

    private List<Event> latestPublishedCredentials(String environmentId) {
        var criteria = EventCriteria.builder().type(EventType.PUBLISH_CREDENTIAL).environment(environmentId).build();
        var events = new ArrayList<Event>();
        // Fetches pages until one comes back shorter than PAGE_SIZE. With 250 rows it reads pages
        // 0, 1 and 2 (100, 100 and 50 rows); with exactly 200 it needs a third, empty page to
        // stop.
        for (long page = 0; ; page++) {
            var batch = eventLatestRepository.search(criteria, Event.EventProperties.CREDENTIAL_ID, page, PAGE_SIZE);
            events.addAll(batch);
            if (batch.size() < PAGE_SIZE) {
                return events;
            }
        }
    }

    private static Credential.CredentialBuilder wire(String environmentId, UUID credentialId, Instant updatedAt) {
        // updatedAt is written as ISO-8601 text via Instant.toString, the form that Instant.parse
        // reads back in publishedVersions.
        return Credential.builder().id(credentialId.toString()).environmentId(environmentId).updatedAt(updatedAt.toString());
    }

    private void emit(EventType type, String environmentId, UUID id, Credential payload) {
        var credentialId = id.toString();
        // Serialization runs first, so a serialization failure writes nothing to either
        // repository.
        var serializedPayload = serialize(type, credentialId, payload);
        // The history event gets a random id, so each emission adds a new row instead of replacing
        // one.
        var event = event(UUID.randomUUID().toString(), type, environmentId, credentialId, serializedPayload);
        // `events_latest` is keyed by the event id, so reusing the credential
        // id makes its row one slot per credential — every (un)publication
        // overwrites it, holding the credential's current trail.
        var latest = event(credentialId, type, environmentId, credentialId, serializedPayload);
        try {
            // The history row is written before the latest row; if create throws, the latest row
            // keeps its previous content.
            eventRepository.create(event);
            eventLatestRepository.createOrUpdate(latest);
        } catch (TechnicalException e) {
            throw new TechnicalDomainException(
                "Failed to emit " + type + " for auth profile " + credentialId + " in environment " + environmentId,
                e
            );
        }
    }

    /**
     * Set.of and Map.of reject nulls, so a null environment id fails here before any write. Each
     * call reads the clock, so the history row and the latest row may carry slightly different
     * timestamps.
     */
    private static Event event(String id, EventType type, String environmentId, String credentialId, String payload) {
        var event = new Event();
        event.setId(id);
        event.setType(type);
        event.setEnvironments(Set.of(environmentId));
        event.setProperties(Map.of(Event.EventProperties.CREDENTIAL_ID.getValue(), credentialId));
        event.setPayload(payload);
        var now = Date.from(TimeProvider.instantNow());
        event.setCreatedAt(now);
        event.setUpdatedAt(now);
        return event;
    }

    /**
     * The type and credential id are used only in the error message.
     */
    private String serialize(EventType type, String credentialId, Credential payload) {
        try {
            return objectMapper.writeValueAsString(payload);
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Failed to serialize " + type + " for auth profile " + credentialId, e);
        }
    }
}
