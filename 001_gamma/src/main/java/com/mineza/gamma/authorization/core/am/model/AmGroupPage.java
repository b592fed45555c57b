package com.mineza.gamma.authorization.core.am.model;

import java.util.List;

/** A page of AM groups plus the AM-reported total group count. */
public record AmGroupPage(List<AmGroup> groups, long totalCount) {}
