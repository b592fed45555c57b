/*
 * Imports an uploaded skill archive: it reads the manifest from the zip bytes, stores the same
 * bytes in the package store, then saves a new Skill built from the manifest and the stored
 * reference. The manifest is read first, so if reading it throws, nothing is stored or saved.
 * Organization and environment come from the input, not the command.
 */
package com.mineza.gamma.module.aim.core.skill.use_case;

import com.mineza.gamma.module.aim.core.shared.CatalogEntityId;
import com.mineza.gamma.module.aim.core.skill.domain_service.SkillManifestDomainService;
import com.mineza.gamma.module.aim.core.skill.model.ImportSkillPackageCommand;
import com.mineza.gamma.module.aim.core.skill.model.Skill;
import com.mineza.gamma.module.aim.core.skill.model.SkillManifest;
import com.mineza.gamma.module.aim.core.skill.port.repository.SkillRepository;
import com.mineza.gamma.module.aim.core.skill.port.service_provider.SkillPackageStore;
import com.mineza.gamma.module.aim.core.skill.port.service_provider.StoredSkillPackage;

import io.gravitee.apim.core.UseCase;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;

@UseCase
@AllArgsConstructor
public class ImportSkillPackageUseCase {

    private final SkillManifestDomainService manifestService;
    private final SkillPackageStore packageStore;
    private final SkillRepository skillRepository;

    public Output execute(Input input) {
        ImportSkillPackageCommand command = input.command();

        SkillManifest manifest = manifestService.readManifest(command.zipBytes());

        // A null or blank filename falls back to the manifest name plus .zip; with filename null
        // and a manifest named my-skill, the stored name is my-skill.zip.
        String storedName = command.filename() != null && !command.filename().isBlank()
            ? command.filename()
            : manifest.name() + ".zip";
        // A new stream over the same byte array is passed, and the content type is always
        // application/zip whatever the filename says.
        StoredSkillPackage stored = packageStore.store(
            new ByteArrayInputStream(command.zipBytes()),
            storedName,
            "application/zip"
        );

        // One timestamp serves both dates, so a freshly imported skill has equal creation and
        // update dates.
        Instant now = Instant.now();
        Skill skill = Skill.builder()
            .id(UUID.randomUUID().toString())
            .slug(CatalogEntityId.slugForCreate("skill", null, manifest.name()))
            .sourceId(command.sourceId())
            .sourceKind(command.sourceKind())
            .parentId(null)
            .organizationId(input.organizationId())
            .environmentId(input.environmentId())
            .creationDate(now)
            .updateDate(now)
            .metadata(null)
            .name(manifest.name())
            .description(manifest.description())
            .version(manifest.version())
            .tags(null)
            .content(manifest.content())
            .packageRef(stored.ref())
            .build();

        // The repository's returned instance is what the caller receives, not the locally built
        // one.
        return new Output(skillRepository.save(skill));
    }

    public record Input(ImportSkillPackageCommand command, String organizationId, String environmentId) {}

    public record Output(Skill skill) {}
}
