/*
 * Maps a list through a function into a Stream.toList result, which cannot be modified, and turns
 * a null source into an empty List.of().
 */
package com.mineza.gamma.module.edge.common;

import java.util.List;
import java.util.function.Function;

/**
 * List helpers shared by the edge mappings.
 */
public final class Lists {

    private Lists() {}

    /**
     * Maps every element; a null source gives an empty list rather than null.
     */
    public static <T, R> List<R> mapOrEmpty(final List<T> source, final Function<? super T, ? extends R> mapper) {
        if (source == null) {
            return List.of();
        }
        return source.stream().<R>map(mapper).toList();
    }
}
