/*
 * Adapts the AM management SDK to AmDirectoryClient. openSession builds a client through the
 * factory, then returns a Session whose fetch methods page through the users, groups, group
 * members, roles and agents of the connection's default domain. Each SDK call returns a Vert.x
 * Future, and await blocks on it for up to 30 seconds, turning any failure into AmSyncException.
 * The session captures the organization, environment, domain and API objects once, so all its
 * calls share them.
 */
package com.mineza.gamma.authorization.infra.service_provider;

import com.mineza.gamma.authorization.core.am.exception.AmSyncException;
import com.mineza.gamma.authorization.core.am.model.AmAgent;
import com.mineza.gamma.authorization.core.am.model.AmAgentPage;
import com.mineza.gamma.authorization.core.am.model.AmGroup;
import com.mineza.gamma.authorization.core.am.model.AmGroupMembersPage;
import com.mineza.gamma.authorization.core.am.model.AmGroupPage;
import com.mineza.gamma.authorization.core.am.model.AmRole;
import com.mineza.gamma.authorization.core.am.model.AmRolePage;
import com.mineza.gamma.authorization.core.am.model.AmUser;
import com.mineza.gamma.authorization.core.am.model.AmUserPage;
import com.mineza.gamma.authorization.core.am.service_provider.AmDirectoryClient;

import io.gravitee.am.sdk.management.api.ApplicationApi;
import io.gravitee.am.sdk.management.api.GroupApi;
import io.gravitee.am.sdk.management.api.RoleApi;
import io.gravitee.am.sdk.management.api.UserApi;
import io.gravitee.am.sdk.management.model.UserPage;
import io.gravitee.apim.plugin.gamma.api.identity.AmConnection;
import io.vertx.core.Future;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Reads the identity server's directory of the connection's default domain through the AM management SDK. */
public class AmSdkDirectoryClient implements AmDirectoryClient {

    /**
     * Applies to each call separately. A call still pending after this many seconds fails with a
     * TimeoutException, which await wraps.
     */
    private static final long TIMEOUT_SECONDS = 30;

    private final AmSdkDirectoryClientFactory factory;

    public AmSdkDirectoryClient(AmSdkDirectoryClientFactory factory) {
        this.factory = factory;
    }

    @Override
    public Session openSession(AmConnection connection) {
        // The factory throws AmNotConfiguredException here, before any session exists, when the
        // organization has no token or the connection has no base URL.
        AmSdkDirectoryClientFactory.Client client = factory.create(connection);
        String org = client.organizationId();
        String env = connection.environmentId();
        String domain = connection.defaultDomainId();
        UserApi users = new UserApi(client.apiClient());
        GroupApi groups = new GroupApi(client.apiClient());
        RoleApi roles = new RoleApi(client.apiClient());
        ApplicationApi applications = new ApplicationApi(client.apiClient());
        return new Session() {
            @Override
            public AmUserPage fetchUsers(int offset, int limit) {
                // The page number is offset / limit by integer division, so offset 50 with limit
                // 25 asks for page 2. The offset must be a multiple of limit to start exactly
                // there, and a limit of 0 throws ArithmeticException.
                UserPage page = await(users.listUsers(org, env, domain, offset / limit, limit));
                return new AmUserPage(
                    page.getData().stream().map(u -> new AmUser(u.getId(), u.getUsername(), u.getDisplayName(), u.getEmail(), !Boolean.FALSE.equals(u.getEnabled()))).toList(),
                    page.getTotalCount()
                );
            }

            @Override
            public AmGroupPage fetchGroups(int offset, int limit) {
                var page = await(groups.listGroups(org, env, domain, offset / limit, limit));
                return new AmGroupPage(page.getData().stream().map(g -> new AmGroup(g.getId(), g.getName())).toList(), page.getTotalCount());
            }

            @Override
            public AmGroupMembersPage fetchGroupMembers(String groupId, int offset, int limit) {
                UserPage page = await(groups.getGroupMembers(org, env, domain, groupId, offset / limit, limit));
                // Members come back as user ids only; their details come from fetchUsers.
                return new AmGroupMembersPage(page.getData().stream().map(u -> u.getId()).toList(), page.getTotalCount());
            }

            @Override
            public AmRolePage fetchRoles(int offset, int limit) {
                var page = await(roles.listRoles(org, env, domain, offset / limit, limit));
                return new AmRolePage(page.getData().stream().map(r -> new AmRole(r.getId(), r.getName())).toList(), page.getTotalCount());
            }

            @Override
            public AmAgentPage fetchAgents(int offset, int limit) {
                var page = await(applications.listApplications(org, env, domain, offset / limit, limit, null, true, null, null, List.of("AGENT")));
                // Each application is mapped to an AmAgent carrying its id, client id, name and
                // kind.
                return new AmAgentPage(
                    page.getData().stream().map(a -> new AmAgent(a.getId(), a.getClientId(), a.getName(), a.getKind())).toList(),
                    page.getTotalCount()
                );
            }

            // Nothing to release, because the HTTP client belongs to the factory and not to the
            // session.
            @Override
            public void close() {}
        };
    }

    /**
     * Blocks the calling thread until the Future settles or the timeout passes, returning its
     * value or throwing AmSyncException.
     */
    private static <T> T await(Future<T> call) {
        try {
            return call.toCompletionStage().toCompletableFuture().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up still sees the interruption.
            Thread.currentThread().interrupt();
            throw new AmSyncException("The identity server call was interrupted", e);
        } catch (Exception e) {
            // An ExecutionException carries the SDK failure as its cause, which is unwrapped so
            // the message names the real error. A TimeoutException has no cause and is used as it
            // is.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new AmSyncException("The identity server call failed: " + cause.getMessage(), cause);
        }
    }
}
