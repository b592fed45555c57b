/*
 * Answer to a bulk upsert, built from the per-item results and the errors of the refused items.
 */
package com.mineza.gamma.authorization.rest.dto;

import com.mineza.gamma.authorization.core.entity.model.AuthzUpsertResult;

import java.util.List;

/** {@code status} is {@code ok} when every item was written and {@code partial} when some were refused. */
public record BulkAuthzEntityResponse(String status, int created, int updated, List<AuthzEntityResponse> entities, List<ItemError> errors) {

    public record ItemError(int index, String message) {}

    public static BulkAuthzEntityResponse of(List<AuthzUpsertResult> results, List<ItemError> errors) {
        // Results flagged created are counted as created and every other result as updated, so
        // created plus updated always equals results.size(). For example, 5 results with 2 created
        // give created 2 and updated 3.
        int created = (int) results.stream().filter(AuthzUpsertResult::created).count();
        return new BulkAuthzEntityResponse(
            errors.isEmpty() ? "ok" : "partial",
            created,
            results.size() - created,
            results.stream().map(r -> AuthzEntityResponse.from(r.entity())).toList(),
            List.copyOf(errors)
        );
    }
}
