/*
 * Keeps skill package bytes in memory, in a concurrent map keyed by a random UUID reference. store
 * reads the stream fully and returns that reference with the caller's filename, content type and
 * byte count. load, delete and clear all work on the same map.
 */
package com.mineza.gamma.module.aim.infra.service_provider.skill;

import com.mineza.gamma.module.aim.core.skill.exception.InvalidSkillPackageException;
import com.mineza.gamma.module.aim.core.skill.port.service_provider.SkillPackageStore;
import com.mineza.gamma.module.aim.core.skill.port.service_provider.StoredSkillPackage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory Skill package store.
 */
public class InMemorySkillPackageStore implements SkillPackageStore {

    private final ConcurrentHashMap<String, byte[]> store = new ConcurrentHashMap<>();

    @Override
    public StoredSkillPackage store(InputStream content, String filename, String contentType) {
        byte[] bytes;
        try {
            // The whole stream is read before anything is put in the map, so a read failure raises
            // InvalidSkillPackageException and leaves the map unchanged.
            bytes = content.readAllBytes();
        } catch (IOException e) {
            throw new InvalidSkillPackageException("Failed to read skill package content", e);
        }

        String ref = UUID.randomUUID().toString();
        store.put(ref, bytes);

        return new StoredSkillPackage(ref, filename, contentType, bytes.length);
    }

    @Override
    public Optional<InputStream> load(String ref) {
        // An unknown reference gives an empty Optional. Each load wraps the stored array in a new
        // stream, so readers never share a read position.
        return Optional.ofNullable(store.get(ref)).map(ByteArrayInputStream::new);
    }

    @Override
    public void delete(String ref) {
        store.remove(ref);
    }

    /**
     * Clears all stored packages.
     */
    public void clear() {
        store.clear();
    }
}
