/*
 * Domain error that names, by its enum constant, an LlmType with no implementation; the type must
 * be non-null because name() is called on it.
 */
package com.mineza.gamma.module.aim.core.llm.exception;

import com.mineza.gamma.module.aim.core.llm.model.LlmType;

import io.gravitee.apim.core.exception.AbstractDomainException;

public class LlmProxyTypeNotImplementedException extends AbstractDomainException {

    public LlmProxyTypeNotImplementedException(LlmType type) {
        super("LLM proxy type '" + type.name() + "' is not yet implemented.");
    }
}
