/*
 * Converts the core layer's authorization entity results into REST response objects through
 * stateless static toDto overloads, which the compiler picks by argument type. Most overloads pass
 * straight to a factory on the response type. Only the bulk delete overload builds its response in
 * this class.
 */
package com.mineza.gamma.authorization.rest.resource.mapper.entity;

import com.mineza.gamma.authorization.core.entity.model.AuthzCascadeResult;
import com.mineza.gamma.authorization.core.entity.model.AuthzUpsertResult;
import com.mineza.gamma.authorization.core.entity.use_case.BulkDeleteAuthzEntitiesUseCase;
import com.mineza.gamma.authorization.domain.AuthzEntity;
import com.mineza.gamma.authorization.paging.PagedResult;
import com.mineza.gamma.authorization.rest.dto.AuthzCascadeResponse;
import com.mineza.gamma.authorization.rest.dto.AuthzEntityResponse;
import com.mineza.gamma.authorization.rest.dto.BulkAuthzEntityResponse;
import com.mineza.gamma.authorization.rest.dto.BulkDeleteAuthzEntitiesResponse;
import com.mineza.gamma.authorization.rest.dto.PagedResponseDto;

public final class AuthzEntityDtoMapper {

    private AuthzEntityDtoMapper() {}

    public static AuthzEntityResponse toDto(AuthzEntity entity) {
        return AuthzEntityResponse.from(entity);
    }

    /**
     * Passes AuthzEntityResponse::from as the per-item converter, so every element of the page
     * goes through the same single-entity mapping as the overload above.
     */
    public static PagedResponseDto<AuthzEntityResponse> toDto(PagedResult<AuthzEntity> page) {
        return PagedResponseDto.from(page, AuthzEntityResponse::from);
    }

    public static AuthzCascadeResponse toDto(AuthzCascadeResult result) {
        return AuthzCascadeResponse.from(result);
    }

    public static BulkAuthzEntityResponse toDto(java.util.List<AuthzUpsertResult> succeeded,
                                                java.util.List<BulkAuthzEntityResponse.ItemError> failed) {
        return BulkAuthzEntityResponse.of(succeeded, failed);
    }

    /**
     * Copies the deleted ids as given and rebuilds each core failure as the response's nested
     * Failure record with entity id, reason and message. Stream.toList yields an unmodifiable
     * list.
     */
    public static BulkDeleteAuthzEntitiesResponse toDto(BulkDeleteAuthzEntitiesUseCase.Output output) {
        return new BulkDeleteAuthzEntitiesResponse(
                output.deletedEntityIds(),
                output.failures().stream()
                        .map(f -> new BulkDeleteAuthzEntitiesResponse.Failure(f.entityId(), f.reason(), f.message()))
                        .toList());
    }
}
