package com.mineza.gamma.module.aim.core.model.port.service_provider;

/**
 * DeleteModelUseCase consults this after finding the model and before deleting it.
 */
public interface ModelReferenceChecker {
    /**
     * True when another entity still references the model, in which case it must not be deleted.
     */
    boolean isModelReferenced(String environmentId, String modelId);
}
