/*
 * Storage port for package archives: store returns a reference that load and delete later take,
 * and load wraps the stream in an Optional.
 */
package com.mineza.gamma.module.aim.core.skill.port.service_provider;

import java.io.InputStream;
import java.util.Optional;

public interface SkillPackageStore {

    StoredSkillPackage store(InputStream zipStream, String filename, String contentType);

    Optional<InputStream> load(String packageRef);

    void delete(String packageRef);
}
