package com.mineza.gamma.authorization.core.am.model;

import java.util.List;

/** A page of AM roles plus the AM-reported total count. */
public record AmRolePage(List<AmRole> roles, long totalCount) {}
