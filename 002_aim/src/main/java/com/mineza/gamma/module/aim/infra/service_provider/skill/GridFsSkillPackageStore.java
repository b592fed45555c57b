/*
 * Keeps skill package bytes in a GridFS bucket named by the given prefix plus aim_skill_packages,
 * and uses the file's ObjectId as the ref, written as 24 hex characters. store buffers the whole
 * upload, writes it, and reports id, name, type and byte count. load and delete take that hex ref
 * back and resolve it with the same _id query built by byId. A ref that is not a valid ObjectId
 * never reaches the database: load answers empty and delete does nothing.
 */
package com.mineza.gamma.module.aim.infra.service_provider.skill;

import com.mineza.gamma.module.aim.core.skill.exception.InvalidSkillPackageException;
import com.mineza.gamma.module.aim.core.skill.port.service_provider.SkillPackageStore;
import com.mineza.gamma.module.aim.core.skill.port.service_provider.StoredSkillPackage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import com.mongodb.client.gridfs.model.GridFSFile;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.core.convert.DefaultDbRefResolver;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.mapping.MongoMappingContext;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.gridfs.GridFsTemplate;

/** Skill package zips kept as GridFS files in the {@code <prefix>aim_skill_packages} bucket; the ref is the file id. */
public class GridFsSkillPackageStore implements SkillPackageStore {

    private final GridFsTemplate gridFs;

    public GridFsSkillPackageStore(MongoDatabaseFactory databaseFactory, String prefix) {
        // The template needs a converter, and afterPropertiesSet finishes its setup here because
        // no container manages this converter.
        MappingMongoConverter converter = new MappingMongoConverter(new DefaultDbRefResolver(databaseFactory), new MongoMappingContext());
        converter.afterPropertiesSet();
        this.gridFs = new GridFsTemplate(databaseFactory, converter, prefix + "aim_skill_packages");
    }

    @Override
    public StoredSkillPackage store(InputStream content, String filename, String contentType) {
        byte[] bytes;
        try {
            // The content is read fully into memory so its size can be reported; a read failure
            // becomes InvalidSkillPackageException.
            bytes = content.readAllBytes();
        } catch (IOException e) {
            throw new InvalidSkillPackageException("Failed to read skill package content", e);
        }
        ObjectId id = gridFs.store(new ByteArrayInputStream(bytes), filename, contentType);
        return new StoredSkillPackage(id.toHexString(), filename, contentType, bytes.length);
    }

    @Override
    public Optional<InputStream> load(String ref) {
        if (!ObjectId.isValid(ref)) {
            return Optional.empty();
        }
        // findOne returns null when no file has this id, which becomes an empty result.
        GridFSFile file = gridFs.findOne(byId(ref));
        if (file == null) {
            return Optional.empty();
        }
        try {
            // The stream returned is open on the GridFS file, and the caller reads and closes it.
            return Optional.of(gridFs.getResource(file).getInputStream());
        } catch (IOException e) {
            throw new InvalidSkillPackageException("Failed to read skill package content", e);
        }
    }

    @Override
    public void delete(String ref) {
        if (ObjectId.isValid(ref)) {
            gridFs.delete(byId(ref));
        }
    }

    /**
     * Only called after ObjectId.isValid has passed, since new ObjectId throws
     * IllegalArgumentException on any other string.
     */
    private static Query byId(String ref) {
        return Query.query(Criteria.where("_id").is(new ObjectId(ref)));
    }
}
