package com.mineza.gamma.module.aim.core.deployable.model;

import io.gravitee.definition.model.v4.ApiType;
import java.util.List;
import org.jspecify.annotations.Nullable;

/** The response templates stored on a deployable, with the API type that decides whether it may have them. */
public record DeployableResponseTemplates(@Nullable ApiType apiType, List<DeployableResponseTemplate> templates) {}
