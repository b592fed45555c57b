/*
 * Port that turns frontmatter text into a parsed object; parse failures surface as the unchecked
 * InvalidYamlException with the original cause attached.
 */
package com.mineza.gamma.module.aim.core.skill.port.service_provider;

public interface SkillFrontmatterParser {

    Object parse(String content);

    class InvalidYamlException extends RuntimeException {
        public InvalidYamlException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
