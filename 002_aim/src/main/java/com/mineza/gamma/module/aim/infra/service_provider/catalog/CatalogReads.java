package com.mineza.gamma.module.aim.infra.service_provider.catalog;

import com.mineza.gamma.module.aim.catalog.model.CatalogSource;
import com.mineza.gamma.module.aim.catalog.repository.CatalogSourceRepository;
import com.mineza.gamma.module.aim.catalog.repository.Page;
import com.mineza.gamma.module.aim.core.deployable.exception.CatalogUnavailableException;
import com.mineza.gamma.module.aim.infra.service_provider.mcp.CatalogSourceNames;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.Supplier;

/**
 * Shared reads of the catalog's storage: one failure boundary and one paging walk.
 */
public final class CatalogReads {

    private CatalogReads() {}

    /**
     * Runs a catalog read; any runtime failure becomes a {@link CatalogUnavailableException} naming what was
     * being done.
     */
    public static <T> T read(Supplier<T> read, String during) {
        // Only RuntimeException is converted. A Supplier cannot throw checked exceptions, and
        // Errors pass through.
        try {
            return read.get();
        } catch (RuntimeException e) {
            // The storage failure is kept as the cause.
            throw new CatalogUnavailableException("The catalog could not be read while " + during + ".", e);
        }
    }

    /**
     * Every page of a paged read, from page 1, until the pages' declared {@code totalElements} is reached. Stops
     * at an empty page so a declared total the store cannot deliver never spins the walk.
     */
    public static <T> List<T> allPages(IntFunction<Page<T>> page) {
        List<T> all = new ArrayList<>();
        // Pages are numbered from 1.
        int number = 1;
        for (;;) {
            Page<T> result = page.apply(number);
            all.addAll(result.content());
            // Worked example: with a total of 450 and pages of 200, the walk reads pages 1, 2 and
            // 3 and stops once 450 items are collected.
            if (result.content().isEmpty() || all.size() >= result.totalElements()) {
                return all;
            }
            number++;
        }
    }

    /**
     * The sources of the given kind whose name is {@code name}, read across every page.
     */
    public static List<CatalogSource> sourcesNamed(
        CatalogSourceRepository sources,
        String environmentId,
        String sourceKind,
        String name,
        int pageSize,
        String during
    ) {
        // Every source of the kind is loaded, each page inside its own read boundary. The name
        // filter runs only afterwards, in memory.
        return allPages(page -> read(() -> sources.findAll(environmentId, sourceKind, page, pageSize), during))
            .stream()
            .filter(s -> sourceKind.equals(s.sourceKind()) && name.equals(CatalogSourceNames.nameOf(s.definition())))
            .toList();
    }
}
