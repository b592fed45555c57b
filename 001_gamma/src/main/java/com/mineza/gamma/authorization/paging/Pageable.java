/*
 * Validated page request: the compact constructor rejects a page or perPage below 1, and skip
 * turns the request into an offset.
 */
package com.mineza.gamma.authorization.paging;

/** A page request; pages start at 1. */
public record Pageable(int page, int perPage) {

    public static final int DEFAULT_PER_PAGE = 25;

    public Pageable {
        if (page < 1) {
            throw new IllegalArgumentException("page must be 1 or more");
        }
        if (perPage < 1) {
            throw new IllegalArgumentException("perPage must be 1 or more");
        }
    }

    public static Pageable firstPage() {
        return new Pageable(1, DEFAULT_PER_PAGE);
    }

    public static Pageable of(int page, int perPage) {
        return new Pageable(page, perPage);
    }

    /** The number of items before this page. */
    public long skip() {
        // Widened to long before multiplying so large values cannot overflow int; page 3 at 25 per
        // page skips 50.
        return (long) (page - 1) * perPage;
    }
}
