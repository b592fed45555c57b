/*
 * Packages one page of metadata entries with its paging numbers, mapping each entry through
 * DeployableMetadataDto.from.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.DeployableMetadata;
import com.mineza.gamma.module.aim.core.identity.model.Page;

import java.util.List;

public record DeployableMetadataPageResponse(
        List<DeployableMetadataDto> data,
        int page,
        int perPage,
        long totalCount,
        int pageCount) {

    public static DeployableMetadataPageResponse from(Page<DeployableMetadata> page) {
        // Uses the same ceiling rule as the audit page: 101 entries at 25 per page gives
        // ceil(4.04) = 5 pages. A non-positive perPage gives 0 rather than a division by zero.
        int pageCount = page.perPage() > 0
                ? (int) Math.ceil((double) page.total() / page.perPage())
                : 0;
        return new DeployableMetadataPageResponse(
                page.items().stream().map(DeployableMetadataDto::from).toList(),
                page.page(),
                page.perPage(),
                page.total(),
                pageCount);
    }
}
