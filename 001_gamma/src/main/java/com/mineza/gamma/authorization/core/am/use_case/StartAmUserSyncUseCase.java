package com.mineza.gamma.authorization.core.am.use_case;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.am.exception.AmSyncConflictException;
import com.mineza.gamma.authorization.core.am.exception.AmSyncException;
import com.mineza.gamma.authorization.core.am.service_provider.AmDirectoryClient;
import com.mineza.gamma.authorization.core.am.service_provider.AmUserSyncRunner;

import io.gravitee.apim.core.UseCase;
import io.gravitee.apim.core.async_job.crud_service.AsyncJobCrudService;
import io.gravitee.apim.core.async_job.model.AsyncJob;
import io.gravitee.apim.core.async_job.query_service.AsyncJobQueryService;
import io.gravitee.apim.plugin.gamma.api.identity.AmConnection;
import io.gravitee.apim.plugin.gamma.api.identity.AmConnectionRepository;
import io.gravitee.apim.plugin.gamma.api.identity.AmNotConfiguredException;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;

/** Starts an identity-server user sync for the caller's organization, one at a time, tracked as an async job. */
@UseCase
@AllArgsConstructor
public class StartAmUserSyncUseCase {

    public static final String JOB_TYPE = "AUTHZ_AM_USER_SYNC";

    private final AsyncJobQueryService jobQueryService;
    private final AsyncJobCrudService jobCrudService;
    private final AmConnectionRepository connectionRepository;
    private final AmDirectoryClient directoryClient;
    private final AmUserSyncRunner runner;

    public Output execute(Input input) {
        AuthzCallerContext caller = input.caller();
        String organizationId = caller.organizationId();
        AmConnection connection = connectionRepository
            .findByOrg(organizationId)
            .filter(AmConnection::isConfigured)
            .orElseThrow(() -> new AmNotConfiguredException("AM is not configured for this organization"));
        if (!connectionRepository.hasTokenForOrg(organizationId)) {
            throw new AmNotConfiguredException("AM is not configured for this organization");
        }
        // Fail now, not in the background, when the identity server does not answer.
        try (AmDirectoryClient.Session session = directoryClient.openSession(connection)) {
            session.fetchUsers(0, 1);
        } catch (AmNotConfiguredException | AmSyncException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new AmSyncException("The identity server could not be read: " + e.getMessage(), e);
        }
        AsyncJob job;
        synchronized (this) {
            if (jobQueryService.findPendingJobFor(organizationId, JOB_TYPE).isPresent()) {
                throw new AmSyncConflictException(organizationId);
            }
            Instant now = Instant.now();
            job = jobCrudService.create(
                new AsyncJob(
                    UUID.randomUUID().toString(),
                    caller.environmentId(),
                    organizationId,
                    caller.userId(),
                    JOB_TYPE,
                    AsyncJob.Status.PENDING,
                    null,
                    now,
                    now
                )
            );
        }
        runner.runAsync(job, caller, connection);
        return new Output(job);
    }

    public record Input(AuthzCallerContext caller) {}

    public record Output(AsyncJob job) {}
}
