package com.mineza.gamma.module.aim.infra.repository.mcp;

import com.mineza.gamma.module.aim.core.mcp.model.McpProxyListSort;

import io.gravitee.repository.management.api.search.Sortable;
import io.gravitee.repository.management.api.search.builder.SortableBuilder;
import io.gravitee.rest.api.model.common.SortableImpl;

/**
 * Maps a {@link McpProxyListSort} toward the repository and search sort contracts.
 *
 * <p>The field-to-string mapping is declared on the field enum ({@code wireValue} /
 * {@code repositoryField}); this class only delegates.
 */
public final class McpProxyListSortMapper {

  private McpProxyListSortMapper() {}

  /** Repository-facing sort, keyed by the field's repository name. */
  public static Sortable toRepositorySortable(final McpProxyListSort sort) {
    // The repository sort uses the field's repositoryField name with the requested direction.
    return new SortableBuilder().field(sort.field().repositoryField()).setAsc(sort.ascending()).build();
  }

  /** Search-facing sort, keyed by the field's wire value. */
  public static io.gravitee.rest.api.model.common.Sortable toSearchSortable(final McpProxyListSort sort) {
    // The search sort uses the field's wireValue, which may differ from the repository name.
    return new SortableImpl(sort.field().wireValue(), sort.ascending());
  }
}
