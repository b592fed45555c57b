/*
 * Outcome of storing an archive; ref is the value a Skill keeps as its packageRef.
 */
package com.mineza.gamma.module.aim.core.skill.port.service_provider;

public record StoredSkillPackage(
    String ref,
    String filename,
    String contentType,
    long size) {}
