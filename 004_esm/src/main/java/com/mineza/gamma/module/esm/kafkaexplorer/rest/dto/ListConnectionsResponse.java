package com.mineza.gamma.module.esm.kafkaexplorer.rest.dto;

import java.util.List;

/** Paginated list response. */
public record ListConnectionsResponse(List<ConnectionResponse> data, Pagination pagination) {}
