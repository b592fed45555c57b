/*
 * Carries out a directory purge for an existing run and records that run as succeeded. The purge
 * service does the work and returns the updated run, which is marked succeeded at the current time
 * and then saved.
 */
package com.mineza.gamma.authorization.core.scim.use_case;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.scim.domain_service.ScimPrincipalPurgeDomainService;
import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimSyncRun;
import com.mineza.gamma.authorization.core.scim.repository.ScimSyncRunRepository;

import io.gravitee.apim.core.UseCase;
import io.gravitee.common.utils.TimeProvider;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class PurgeScimDirectoryUseCase {

    private final ScimPrincipalPurgeDomainService purgeService;
    private final ScimSyncRunRepository runRepository;

    public Output execute(Input input) {
        var purged = purgeService.purge(input.caller(), input.connection(), input.run());
        // The run is marked succeeded only after the purge returns, so if the purge throws,
        // nothing is saved here. The output carries the run returned by save.
        return new Output(runRepository.save(purged.succeed(TimeProvider.instantNow())));
    }

    public record Input(AuthzCallerContext caller, ScimConnection connection, ScimSyncRun run) {}

    public record Output(ScimSyncRun run) {}
}
