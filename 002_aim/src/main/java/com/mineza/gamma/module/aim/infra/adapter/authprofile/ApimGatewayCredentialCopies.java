/*
 * Reports whether a credential currently has a publish-type row in the latest-events table for an
 * environment, matching on type, environment and the credential-id property. Unpublishing
 * overwrites that row with another type, so an unpublished credential reads as not held.
 */
package com.mineza.gamma.module.aim.infra.adapter.authprofile;

import com.mineza.gamma.module.aim.core.authprofile.port.service_provider.GatewayCredentialCopies;

import io.gravitee.repository.management.api.EventLatestRepository;
import io.gravitee.repository.management.api.search.EventCriteria;
import io.gravitee.repository.management.model.Event;
import io.gravitee.repository.management.model.EventType;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

/** Presence test over the gateway-shaped `events_latest` trail. */
@RequiredArgsConstructor
public class ApimGatewayCredentialCopies implements GatewayCredentialCopies {

    private final EventLatestRepository eventLatestRepository;

    @Override
    public boolean held(String environmentId, UUID credentialId) {
        var criteria = EventCriteria
            .builder()
            .type(EventType.PUBLISH_CREDENTIAL)
            .environment(environmentId)
            .property(Event.EventProperties.CREDENTIAL_ID.getValue(), credentialId.toString())
            .build();
        // Page 0 with size 1 is enough, since only whether any row matches matters.
        return !eventLatestRepository.search(criteria, Event.EventProperties.CREDENTIAL_ID, 0, 1).isEmpty();
    }
}
