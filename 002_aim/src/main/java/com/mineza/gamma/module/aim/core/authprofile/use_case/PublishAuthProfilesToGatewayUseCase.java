package com.mineza.gamma.module.aim.core.authprofile.use_case;

import com.mineza.gamma.module.aim.core.authprofile.domain_service.CredentialGrants;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfile;
import com.mineza.gamma.module.aim.core.authprofile.port.repository.AuthProfileRepository;
import com.mineza.gamma.module.aim.core.authprofile.port.service_provider.AuthProfileGatewayPort;

import io.gravitee.apim.core.UseCase;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Pushes every stored auth profile of an environment to the gateway, and retracts the copies of credentials that are
 * no longer stored or that nothing has been granted to.
 *
 * <p>Idempotent: copies that already match the stored version and grants are left untouched.
 */
@UseCase
public class PublishAuthProfilesToGatewayUseCase {

    /** Number of profiles fetched per page. */
    static final int PAGE_SIZE = 100;

    private final AuthProfileRepository repository;
    private final AuthProfileGatewayPort gateway;
    private final CredentialGrants grants;

    public PublishAuthProfilesToGatewayUseCase(
        AuthProfileRepository repository,
        AuthProfileGatewayPort gateway,
        CredentialGrants grants
    ) {
        this.repository = repository;
        this.gateway = gateway;
        this.grants = grants;
    }

    public record Input(String environmentId) {}

    public record Output(int published, int upToDate, int unpublished) {}

    /**
     * Stored profiles are reconciled page by page against one gateway snapshot. Gateway copies of
     * ids never seen while paging are then retracted if they are still absent from storage.
     */
    public Output execute(Input input) {
        // Snapshot of the gateway copies, taken before iterating.
        Map<UUID, AuthProfileGatewayPort.PublishedVersion> onGateway = gateway.publishedVersions(input.environmentId());

        int published = 0;
        int upToDate = 0;
        int unpublished = 0;
        // A long, to match totalElements.
        long seen = 0;
        // Ids of the stored profiles seen while paging.
        Set<UUID> stillExisting = new HashSet<>();
        // Stops at an empty page or once seen reaches totalElements. With 250 profiles, pages hold
        // 100, 100 and 50, and seen reaches 250 after page 3. The empty-page check ends the loop
        // if rows vanish mid-walk and the total is never reached.
        for (int page = 1;; page++) {
            AuthProfileRepository.Page result = repository.findByEnvironment(input.environmentId(), null, page, PAGE_SIZE);
            for (AuthProfile stored : result.content()) {
                stillExisting.add(stored.id());
                // null means the gateway holds no copy of this credential.
                AuthProfileGatewayPort.PublishedVersion held = onGateway.get(stored.id());
                // Grants decide everything below. An empty set retracts the copy, even for a
                // credential that is still stored.
                Set<String> granted = grants.grantedApiIds(stored);

                if (granted.isEmpty()) {
                    // A credential granted to nothing must not keep a gateway copy.
                    if (held != null) {
                        gateway.unpublish(input.environmentId(), stored.id());
                        unpublished++;
                    }
                } else if (isUpToDate(held, stored, granted)) {
                    upToDate++;
                } else {
                    // Re-read so a concurrently edited credential is published in its current state; one that is no
                    // longer present is skipped.
                    Optional<AuthProfile> current = repository.findById(input.environmentId(), stored.id());
                    if (current.isPresent()) {
                        gateway.publish(current.get(), granted);
                        published++;
                    }
                }
            }
            seen += result.content().size();
            if (result.content().isEmpty() || seen >= result.totalElements()) {
                break;
            }
        }
        // Runs after paging, because stillExisting is complete only then. unpublished adds deleted
        // credentials to those with no grants.
        unpublished += unpublishDeleted(input.environmentId(), onGateway.keySet(), stillExisting);
        return new Output(published, upToDate, unpublished);
    }

    /** Retracts the gateway copies of credentials that are no longer stored. */
    private int unpublishDeleted(String environmentId, Set<UUID> onGateway, Set<UUID> stillExisting) {
        int unpublished = 0;
        for (UUID id : onGateway) {
            // The cheap set check goes first. An unseen id is read again before retraction,
            // because paging can skip a row when others are deleted mid-walk.
            if (!stillExisting.contains(id) && repository.findById(environmentId, id).isEmpty()) {
                gateway.unpublish(environmentId, id);
                unpublished++;
            }
        }
        return unpublished;
    }

    /** A copy is up to date only when both its version and its granted API ids match. */
    private static boolean isUpToDate(
        AuthProfileGatewayPort.PublishedVersion held,
        AuthProfile authProfile,
        Set<String> granted
    ) {
        // Instant equality is exact, so any save that moves updatedAt republishes. allowedApiIds
        // is a copied set and compares by content.
        return held != null && held.updatedAt().equals(authProfile.updatedAt()) && held.allowedApiIds().equals(granted);
    }
}
