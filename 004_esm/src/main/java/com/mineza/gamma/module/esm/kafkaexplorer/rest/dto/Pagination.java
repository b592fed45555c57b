package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

/** Pagination metadata for paginated list responses. */
public record Pagination(int page, int perPage, int pageCount, int pageItemsCount, long totalCount) {}
