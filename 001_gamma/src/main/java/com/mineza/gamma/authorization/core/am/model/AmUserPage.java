package com.mineza.gamma.authorization.core.am.model;

import java.util.List;

/** A page of AM users plus the AM-reported total count. */
public record AmUserPage(List<AmUser> users, long totalCount) {}
