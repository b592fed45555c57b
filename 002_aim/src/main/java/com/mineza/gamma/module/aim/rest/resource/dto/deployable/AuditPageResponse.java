/*
 * Turns one page of audit entries into the paged JSON shape, converting each entry through
 * AuditEntryDto.from and adding a derived page count.
 */
package com.mineza.gamma.module.aim.rest.resource.dto.deployable;

import com.mineza.gamma.module.aim.core.deployable.model.AuditEntry;
import com.mineza.gamma.module.aim.core.identity.model.Page;

import java.util.List;

public record AuditPageResponse(
        List<AuditEntryDto> data,
        int page,
        int perPage,
        long totalCount,
        int pageCount) {

    public static AuditPageResponse from(Page<AuditEntry> p) {
        // Rounds up so a partial last page counts: 45 entries at 20 per page gives ceil(2.25) = 3.
        // A perPage of zero or less yields 0 rather than dividing by zero.
        int pageCount = p.perPage() > 0
                ? (int) Math.ceil((double) p.total() / p.perPage())
                : 0;
        return new AuditPageResponse(
                p.items().stream().map(AuditEntryDto::from).toList(),
                p.page(),
                p.perPage(),
                p.total(),
                pageCount);
    }
}
