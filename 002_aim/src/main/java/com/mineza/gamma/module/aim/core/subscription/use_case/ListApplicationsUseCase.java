/*
 * Lists up to MAX_RESULTS applications that match an optional text query, scoped by who is asking.
 * The kind of User picks the owner id handed to ApplicationQueryPort.search, and no proxy guard
 * runs here.
 */
package com.mineza.gamma.module.aim.core.subscription.use_case;

import com.mineza.gamma.module.aim.core.identity.model.User;
import com.mineza.gamma.module.aim.core.subscription.model.Application;
import com.mineza.gamma.module.aim.core.subscription.port.service_provider.ApplicationQueryPort;

import io.gravitee.apim.core.UseCase;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@UseCase
@RequiredArgsConstructor
public class ListApplicationsUseCase {

    /**
     * A fixed cap passed as the search limit on every call; Input offers no way to change it.
     */
    static final int MAX_RESULTS = 20;

    private final ApplicationQueryPort applications;

    /**
     * Searches applications: members see their own apps (their {@link User.Member#id() id} narrows
     * the owner scope), admins see every user's app.
     */
    public Output execute(Input input) {
        // The switch has no default branch, so it compiles only while Admin and Member cover every
        // kind of User. Adding a new kind forces a choice here.
        String callerUserId =
            switch (input.user()) {
                case User.Admin ignored -> null;
                case User.Member identified -> identified.id();
            };
        return new Output(applications.search(input.executionContext(), callerUserId, input.query(), MAX_RESULTS));
    }

    public record Input(ExecutionContext executionContext, User user, @Nullable String query) {}

    public record Output(List<Application> applications) {}
}
