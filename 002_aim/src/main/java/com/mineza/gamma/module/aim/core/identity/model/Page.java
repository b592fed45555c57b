/*
 * One slice of a listing, with its page number, page size and total count.
 */
package com.mineza.gamma.module.aim.core.identity.model;

import java.util.List;

    public record Page<T>(
            List<T> items,
            int page,
            int perPage,
            long total
    ) {}
