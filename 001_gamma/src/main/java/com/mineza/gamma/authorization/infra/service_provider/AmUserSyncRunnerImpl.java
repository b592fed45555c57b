/*
 * Runs SyncAmUsersUseCase in the background and records its outcome on the AsyncJob. runAsync
 * submits a task to a virtual-thread-per-task executor and returns at once. The task sets the
 * caller's organization and environment in GraviteeContext, runs the sync, marks the job complete
 * or failed, and always clears the context. destroy stops the executor when Spring disposes the
 * bean.
 */
package com.mineza.gamma.authorization.infra.service_provider;

import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.am.service_provider.AmUserSyncRunner;
import com.mineza.gamma.authorization.core.am.use_case.SyncAmUsersUseCase;

import io.gravitee.apim.core.async_job.crud_service.AsyncJobCrudService;
import io.gravitee.apim.core.async_job.model.AsyncJob;
import io.gravitee.apim.plugin.gamma.api.identity.AmConnection;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.gravitee.rest.api.service.common.GraviteeContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;

/** Runs a user sync on a virtual thread, in the caller's organization, and ends its async job. */
public class AmUserSyncRunnerImpl implements AmUserSyncRunner, DisposableBean {

    private static final Logger log = NodeLoggerFactory.getLogger(AmUserSyncRunnerImpl.class);

    private final SyncAmUsersUseCase syncAmUsersUseCase;
    private final AsyncJobCrudService jobCrudService;
    /**
     * Each task gets a fresh virtual thread, named am-user-sync-0, am-user-sync-1 and so on.
     */
    private final ExecutorService executor = Executors.newThreadPerTaskExecutor(Thread.ofVirtual().name("am-user-sync-", 0).factory());

    public AmUserSyncRunnerImpl(SyncAmUsersUseCase syncAmUsersUseCase, AsyncJobCrudService jobCrudService) {
        this.syncAmUsersUseCase = syncAmUsersUseCase;
        this.jobCrudService = jobCrudService;
    }

    @Override
    public void runAsync(AsyncJob job, AuthzCallerContext caller, AmConnection connection) {
        executor.submit(() -> {
            // Set inside the task, so the values are present on the thread that runs the sync
            // rather than on the caller's thread.
            GraviteeContext.setCurrentOrganization(caller.organizationId());
            GraviteeContext.setCurrentEnvironment(caller.environmentId());
            try {
                syncAmUsersUseCase.execute(new SyncAmUsersUseCase.Input(caller, connection));
                jobCrudService.update(job.complete());
            } catch (Throwable e) {
                log.error("AM user sync failed for organization {} (job {})", caller.organizationId(), job.id(), e);
                // An exception without a message records its class name instead, for example
                // NullPointerException.
                jobCrudService.update(job.fail(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
            } finally {
                GraviteeContext.cleanContext();
            }
        });
    }

    @Override
    public void destroy() {
        // Interrupts tasks still running and does not wait for them to finish.
        executor.shutdownNow();
    }
}
