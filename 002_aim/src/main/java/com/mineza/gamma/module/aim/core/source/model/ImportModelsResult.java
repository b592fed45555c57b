package com.mineza.gamma.module.aim.core.source.model;

import com.mineza.gamma.module.aim.core.model.model.Model;

import java.util.List;

/** Result of importing models: the imported and skipped counts, and the items. */
public record ImportModelsResult(int imported, int skipped, List<Model> items) {}
