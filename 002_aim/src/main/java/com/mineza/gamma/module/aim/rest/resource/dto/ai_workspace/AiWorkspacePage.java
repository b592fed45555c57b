package com.mineza.gamma.module.aim.rest.resource.dto.ai_workspace;

import java.util.List;

/**
 * Paginated envelope for workspace lists, with the {@code {data, pagination}} shape.
 */
public record AiWorkspacePage<T>(List<T> data, Pagination pagination) {

  public record Pagination(int page, int perPage, long totalCount) {}

  /**
   * page and perPage are echoed as given. They are not checked against the size of data or against
   * totalCount.
   */
  public static <T> AiWorkspacePage<T> of(List<T> data, int page, int perPage, long totalCount) {
    return new AiWorkspacePage<>(data, new Pagination(page, perPage, totalCount));
  }
}
