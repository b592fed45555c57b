/*
 * Decides how a sync pages through a directory and drives the walk. plan caps the requested page
 * size by the connection's advertised maximum and pairs it with the connection's effective
 * pagination method. A Traversal is then used by alternating calls: next hands out the pending
 * query and snapshots the caller's seen counter, and took inspects the fetched page to set the
 * following query or null. The seen supplier is the caller's running count, used to stop on pages
 * that add nothing.
 */
package com.mineza.gamma.authorization.core.scim.domain_service;

import com.mineza.gamma.authorization.core.scim.model.ScimConnection;
import com.mineza.gamma.authorization.core.scim.model.ScimPaginationCapabilities;
import com.mineza.gamma.authorization.core.scim.model.ScimPaginationMethod;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimDirectoryClient.ScimPageQuery;
import com.mineza.gamma.authorization.core.scim.service_provider.ScimDirectoryClient.ScimResourcePage;

import io.gravitee.apim.core.DomainService;

import java.util.HashSet;
import java.util.Set;
import java.util.function.IntSupplier;

import org.jspecify.annotations.Nullable;

/** Chooses how a sync pages through a directory (cursor or startIndex) and walks the pages. */
@DomainService
public class ScimPaginationSelectionDomainService {

    public Plan plan(ScimConnection connection, int pageSize) {
        ScimPaginationCapabilities caps = connection.paginationCapabilities();
        // Examples: a request of 0 becomes 1; 500 with maxPageSize 200 becomes 200; a null or
        // non-positive maxPageSize leaves 500.
        int count = Math.max(1, pageSize);
        if (caps.maxPageSize() != null && caps.maxPageSize() > 0) {
            count = Math.min(count, caps.maxPageSize());
        }
        return new Plan(connection.effectivePaginationMethod(), count);
    }

    public record Plan(ScimPaginationMethod method, int pageSize) {
        public ScimPageQuery firstQuery(int count) {
            // Uses the given count rather than the plan's page size and carries no filter, unlike
            // a Traversal's first query.
            return method == ScimPaginationMethod.CURSOR ? ScimPageQuery.cursor("", count, null) : ScimPageQuery.index(1, count, null);
        }

        public Traversal traverse(String resource, @Nullable String filter, IntSupplier seen) {
            return new Traversal(this, resource, filter, seen);
        }
    }

    /** One walk over a resource; stops at the end, or when a page brings nothing new (a directory ignoring paging). */
    public static final class Traversal {

        private final Plan plan;
        private final String resource;
        private final @Nullable String filter;
        private final IntSupplier seen;
        /**
         * Every cursor followed so far; a cursor seen twice ends the walk instead of looping.
         */
        private final Set<String> cursors = new HashSet<>();
        /**
         * Null means the walk is over; next then keeps returning null.
         */
        private @Nullable ScimPageQuery next;
        private int seenBefore;

        private Traversal(Plan plan, String resource, @Nullable String filter, IntSupplier seen) {
            this.plan = plan;
            this.resource = resource;
            this.filter = filter;
            this.seen = seen;
            this.next = plan.method() == ScimPaginationMethod.CURSOR
                ? ScimPageQuery.cursor("", plan.pageSize(), filter)
                : ScimPageQuery.index(1, plan.pageSize(), filter);
        }

        public @Nullable ScimPageQuery next() {
            // The snapshot must be taken before the caller fetches and counts the page, so took
            // can tell whether the page added anything.
            seenBefore = seen.getAsInt();
            return next;
        }

        public void took(ScimResourcePage page) {
            ScimPageQuery current = next;
            next = null;
            // Stops on no pending query, an empty page, or a page that left the seen count
            // unchanged.
            if (current == null || page.resources().isEmpty() || seen.getAsInt() == seenBefore) {
                return;
            }
            if (current.isCursor()) {
                String cursor = page.nextCursor();
                if (cursor != null && cursors.add(cursor)) {
                    next = ScimPageQuery.cursor(cursor, plan.pageSize(), filter);
                }
                return;
            }
            // Advances by the items actually returned, not by the page size. From start 1 with 100
            // returned and total 250 the next start is 101, then 201; at 201 with 50 returned, 251
            // exceeds 250 and the walk stops. A null total keeps going until an empty or
            // unproductive page.
            int following = current.startIndex() + page.resources().size();
            if (page.totalResults() == null || following <= page.totalResults()) {
                next = ScimPageQuery.index(following, plan.pageSize(), filter);
            }
        }

        public String resource() {
            return resource;
        }
    }
}
