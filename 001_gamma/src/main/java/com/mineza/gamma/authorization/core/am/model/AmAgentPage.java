package com.mineza.gamma.authorization.core.am.model;

import java.util.List;

/** A page of AM agents plus the AM-reported total count. */
public record AmAgentPage(List<AmAgent> agents, long totalCount) {}
