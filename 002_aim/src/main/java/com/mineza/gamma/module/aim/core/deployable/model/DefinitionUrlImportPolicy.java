package com.mineza.gamma.module.aim.core.deployable.model;

import java.util.List;

/** Where API definitions may be imported from: the host whitelist, and whether private addresses are allowed. */
public record DefinitionUrlImportPolicy(List<String> whitelist, boolean allowPrivate) {}
