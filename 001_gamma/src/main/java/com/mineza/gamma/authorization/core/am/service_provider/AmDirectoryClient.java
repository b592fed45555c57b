package com.mineza.gamma.authorization.core.am.service_provider;

import com.mineza.gamma.authorization.core.am.model.AmAgentPage;
import com.mineza.gamma.authorization.core.am.model.AmGroupMembersPage;
import com.mineza.gamma.authorization.core.am.model.AmGroupPage;
import com.mineza.gamma.authorization.core.am.model.AmRolePage;
import com.mineza.gamma.authorization.core.am.model.AmUserPage;

import io.gravitee.apim.plugin.gamma.api.identity.AmConnection;

/**
 * Core contract for fetching AM directory data.
 *
 * <p>Callers use {@link #openSession} to fetch pages over one connection and must close the
 * session (via try-with-resources) when done.
 */
public interface AmDirectoryClient {

    Session openSession(AmConnection connection);

    /**
     * Every fetch uses the connection passed to openSession. Pages are requested by offset and
     * limit, and each page carries the AM-reported total count.
     */
    interface Session extends AutoCloseable {
        AmUserPage fetchUsers(int offset, int limit);

        AmGroupPage fetchGroups(int offset, int limit);

        /** Fetches one page of the member user ids of the given AM group. */
        AmGroupMembersPage fetchGroupMembers(String groupId, int offset, int limit);

        AmRolePage fetchRoles(int offset, int limit);

        AmAgentPage fetchAgents(int offset, int limit);

        /**
         * Redeclared without a checked exception, so try-with-resources around a session needs no
         * catch for close.
         */
        @Override
        void close();
    }
}
