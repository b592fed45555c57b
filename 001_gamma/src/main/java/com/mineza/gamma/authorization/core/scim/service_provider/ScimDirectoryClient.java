/*
 * Contract for reading a directory's users and groups. A session is opened per base URL and
 * credential with a retry guard, and pages are fetched by ScimPageQuery. Each ScimResourcePage
 * carries a nullable totalResults and a nullable nextCursor, which the pagination Traversal uses
 * to choose the following query.
 */
package com.mineza.gamma.authorization.core.scim.service_provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.mineza.gamma.authorization.core.scim.model.ScimCredential;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Reads a directory's users and groups page by page. */
public interface ScimDirectoryClient {
    Session openSession(String baseUrl, ScimCredential credential, ScimRetryGuard guard);

    interface Session extends AutoCloseable {
        ScimResourcePage fetchUsers(ScimPageQuery query);

        ScimResourcePage fetchGroups(ScimPageQuery query);

        @Override
        void close();
    }

    record ScimResourcePage(
        List<JsonNode> resources,
        @Nullable Long totalResults,
        int startIndex,
        int itemsPerPage,
        @Nullable String nextCursor
    ) {}

    /** One page request: by cursor when {@code cursor} is set ("" asks for the first page), else by startIndex. */
    record ScimPageQuery(@Nullable String cursor, int startIndex, int count, boolean idsOnly, @Nullable String filter) {
        public static ScimPageQuery index(int startIndex, int count, @Nullable String filter) {
            return new ScimPageQuery(null, startIndex, count, false, filter);
        }

        public static ScimPageQuery cursor(String cursor, int count, @Nullable String filter) {
            // Cursor queries fix startIndex at 1; isCursor depends only on cursor being non-null,
            // so the empty first-page cursor still counts as cursor paging.
            return new ScimPageQuery(cursor, 1, count, false, filter);
        }

        public boolean isCursor() {
            return cursor != null;
        }

        /**
         * Returns a copy with idsOnly set and every other field unchanged.
         */
        public ScimPageQuery onlyIds() {
            return new ScimPageQuery(cursor, startIndex, count, true, filter);
        }
    }
}
