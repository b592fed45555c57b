/*
 * Not-found domain error thrown by the get, update and delete use cases, with the requested skill
 * id in its message.
 */
package com.mineza.gamma.module.aim.core.skill.exception;

import io.gravitee.apim.core.exception.NotFoundDomainException;

public class SkillNotFoundException extends NotFoundDomainException {

    public SkillNotFoundException(String id) {
        super("Skill [" + id + "] not found");
    }
}
