/*
 * Extracts a skill's SKILL.md manifest from a zip package and turns it into a SkillManifest.
 * readManifest refuses empty bytes, then findManifest streams the entries and reads the first file
 * whose base name is SKILL.md, with caps on size and entry count. parse splits the text into a
 * YAML frontmatter block between '---' delimiters and a body. The frontmatter goes through the
 * injected parser, must be a mapping, and must hold non-blank name and description, while version
 * is optional.
 */
package com.mineza.gamma.module.aim.core.skill.domain_service;

import com.mineza.gamma.module.aim.core.skill.exception.InvalidSkillPackageException;
import com.mineza.gamma.module.aim.core.skill.model.SkillManifest;
import com.mineza.gamma.module.aim.core.skill.port.service_provider.SkillFrontmatterParser;

import io.gravitee.apim.core.DomainService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.AllArgsConstructor;

@DomainService
@AllArgsConstructor
public class SkillManifestDomainService {

    private static final String MANIFEST_NAME = "SKILL.md";
    private static final String DELIMITER = "---";

    /**
     * Adversarial bounds: a malicious zip with huge decompressed entries or many entries must not exhaust memory.
     */
    private static final int MAX_MANIFEST_BYTES = 1024 * 1024;
    /**
     * Every entry counts, directories included, so an archive is refused on reaching its 10,001st
     * entry.
     */
    private static final int MAX_ENTRIES = 10_000;

    private final SkillFrontmatterParser frontmatterParser;

    /**
     * Reads the {@code SKILL.md} manifest bundled with a skill package (a zip archive). Throws when the archive
     * is empty or has no manifest entry.
     */
    public SkillManifest readManifest(byte[] zipBytes) {
        return parse(readManifestText(zipBytes));
    }

    private String readManifestText(byte[] zipBytes) {
        if (zipBytes == null || zipBytes.length == 0) {
            throw new InvalidSkillPackageException("Skill package is empty");
        }
        return findManifest(zipBytes).orElseThrow(() -> new InvalidSkillPackageException("Skill package does not contain a SKILL.md manifest"));
    }

    private Optional<String> findManifest(byte[] zipBytes) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            ZipEntry entry;
            int entries = 0;
            while ((entry = zip.getNextEntry()) != null) {
                if (++entries > MAX_ENTRIES) {
                    throw new InvalidSkillPackageException("Skill package has too many entries (max " + MAX_ENTRIES + ")");
                }
                // Only the first match is used, so with several SKILL.md files in different
                // folders, whichever comes first in the archive wins.
                if (!entry.isDirectory() && MANIFEST_NAME.equals(fileName(entry.getName()))) {
                    // Reading one byte past the limit tells a manifest of exactly 1,048,576 bytes,
                    // which is accepted, from a larger one, which is refused, without
                    // decompressing the rest of it.
                    byte[] bytes = zip.readNBytes(MAX_MANIFEST_BYTES + 1);
                    if (bytes.length > MAX_MANIFEST_BYTES) {
                        throw new InvalidSkillPackageException("SKILL.md exceeds the " + MAX_MANIFEST_BYTES + " byte limit");
                    }
                    return Optional.of(new String(bytes, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            // A read failure from the zip stream is rewrapped so callers only ever see a package
            // error.
            throw new InvalidSkillPackageException("Skill package is not a readable zip archive: " + e.getMessage(), e);
        }
        // Reached when the stream ends without any matching entry.
        return Optional.empty();
    }

    private static String fileName(String path) {
        // Zip paths always use '/'. Normalize a stray '\' so entries such as "dir\SKILL.md" still match on basename.
        String normalized = path.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        // Example: 'a/b/SKILL.md' yields 'SKILL.md', and a path with no slash is returned whole.
        return slash >= 0 ? normalized.substring(slash + 1) : normalized;
    }

    /**
     * Package-private entry point that parses manifest text directly, with no zip involved.
     */
    SkillManifest parse(String skillMd) {
        if (skillMd == null || skillMd.isBlank()) {
            throw new InvalidSkillPackageException("SKILL.md is empty");
        }

        // A leading BOM is dropped and CRLF or lone CR endings become LF, so the delimiter checks
        // work the same whatever line endings the file used.
        String normalized = stripBom(skillMd).replace("\r\n", "\n").replace("\r", "\n");
        // The -1 limit keeps trailing empty strings. The text is non-blank here, so the array has
        // at least one element.
        String[] lines = normalized.split("\n", -1);
        if (!DELIMITER.equals(lines[0].strip())) {
            throw new InvalidSkillPackageException("SKILL.md must start with a YAML frontmatter block delimited by '" + DELIMITER + "'");
        }

        // The first later element equal to '---' after stripping closes the block. For '---',
        // 'name: x', 'description: y', '---', 'Body', closing is 3.
        int closing = -1;
        for (int i = 1; i < lines.length; i++) {
            if (DELIMITER.equals(lines[i].strip())) {
                closing = i;
                break;
            }
        }
        if (closing == -1) {
            throw new InvalidSkillPackageException("SKILL.md frontmatter block is not closed by a '" + DELIMITER + "' line");
        }

        // Elements 1 to closing-1 form the frontmatter. Everything after the closing delimiter,
        // stripped, is the body, which may be empty.
        String frontmatterText = String.join("\n", java.util.Arrays.copyOfRange(lines, 1, closing));
        String body = String.join("\n", java.util.Arrays.copyOfRange(lines, closing + 1, lines.length)).strip();

        Map<String, Object> frontmatter = parseFrontmatter(frontmatterText);
        String name = requireNonBlankString(frontmatter, "name");
        String description = requireNonBlankString(frontmatter, "description");
        String version = optionalString(frontmatter, "version");

        return new SkillManifest(name, description, version, body, frontmatter);
    }

    private Map<String, Object> parseFrontmatter(String frontmatterText) {
        // Delimiters on adjacent lines, or a block of only blank lines, fail here before the
        // parser is called.
        if (frontmatterText.isBlank()) {
            throw new InvalidSkillPackageException("SKILL.md frontmatter is empty, 'name' and 'description' are required");
        }

        Object loaded;
        try {
            loaded = frontmatterParser.parse(frontmatterText);
        } catch (SkillFrontmatterParser.InvalidYamlException e) {
            throw new InvalidSkillPackageException("SKILL.md frontmatter is not valid YAML: " + e.getMessage(), e);
        }
        // A scalar or list document, or a null result, fails the instanceof test and is refused.
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new InvalidSkillPackageException("SKILL.md frontmatter must be a YAML mapping of key/value pairs");
        }
        // Keys are converted with String.valueOf, so a key 1 becomes "1". If two keys share a
        // string form, the later value wins. LinkedHashMap keeps the parser's iteration order.
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return result;
    }

    private static String requireNonBlankString(Map<String, Object> frontmatter, String key) {
        Object value = frontmatter.get(key);
        // Only a String qualifies, so a number or list fails. The accepted value is stripped: '
        // demo ' gives 'demo'.
        if (value instanceof String s && !s.isBlank()) {
            return s.strip();
        }
        throw new InvalidSkillPackageException("SKILL.md frontmatter requires a non-blank '" + key + "' field");
    }

    private static String optionalString(Map<String, Object> frontmatter, String key) {
        Object value = frontmatter.get(key);
        // Any non-null value, such as a number, is converted with String.valueOf. An absent key
        // gives null.
        return value == null ? null : String.valueOf(value);
    }

    private static String stripBom(String text) {
        // Only a single leading U+FEFF is removed.
        return text.startsWith("\ufeff") ? text.substring(1) : text;
    }
}
