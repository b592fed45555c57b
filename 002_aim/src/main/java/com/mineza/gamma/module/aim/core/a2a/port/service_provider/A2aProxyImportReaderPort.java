package com.mineza.gamma.module.aim.core.a2a.port.service_provider;

import com.mineza.gamma.module.aim.core.a2a.model.ImportA2aProxyCommand;
import com.mineza.gamma.module.aim.core.deployable.model.PlanRecovery;

/**
 * Parses an A2A deployable document into a domain command.
 */
public interface A2aProxyImportReaderPort {
    /**
     * The reader gets the raw document text and planRecovery together. Neither may be null.
     */
    ImportA2aProxyCommand read(String document, PlanRecovery planRecovery);
}
