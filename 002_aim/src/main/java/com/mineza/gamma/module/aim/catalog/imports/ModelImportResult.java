package com.mineza.gamma.module.aim.catalog.imports;

import com.mineza.gamma.module.aim.catalog.model.Model;

import java.util.List;

/**
 * Imported and skipped counts plus the imported models.
 */
public record ModelImportResult(int imported, int skipped, List<Model> items) {}
