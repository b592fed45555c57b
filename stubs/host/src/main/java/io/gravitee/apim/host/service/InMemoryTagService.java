// Stand-in for the host's sharding tags: stored per organization; every user may use every tag of it.
package io.gravitee.apim.host.service;

import io.gravitee.apim.core.exception.ValidationDomainException;
import io.gravitee.rest.api.model.NewTagEntity;
import io.gravitee.rest.api.model.TagEntity;
import io.gravitee.rest.api.model.TagReferenceType;
import io.gravitee.rest.api.service.TagService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import org.springframework.stereotype.Component;

/**
 * The tag list is shared by all callers and kept only in memory, so tags created here are lost
 * when the host server stops.
 */
@Component
public class InMemoryTagService implements TagService {

    private final List<TagEntity> tags = new CopyOnWriteArrayList<>();

    @Override
    public List<TagEntity> findByReference(String referenceId, TagReferenceType referenceType) {
        return tags.stream().filter(t -> t.referenceType() == referenceType && t.referenceId().equals(referenceId)).toList();
    }

    @Override
    public Set<String> findByUser(String userId, String referenceId, TagReferenceType referenceType) {
        // userId is ignored here. The host's service limits the result to the tags whose
        // restricted groups include the user.
        return findByReference(referenceId, referenceType).stream().map(TagEntity::key).collect(Collectors.toSet());
    }

    @Override
    public synchronized TagEntity create(ExecutionContext executionContext, NewTagEntity tag, String referenceId, TagReferenceType referenceType) {
        if (findByReference(referenceId, referenceType).stream().anyMatch(t -> t.key().equals(tag.getKey()))) {
            throw new ValidationDomainException("Tag " + tag.getKey() + " already exists");
        }
        TagEntity created = new TagEntity(UUID.randomUUID().toString(), tag.getKey(), tag.getName(), referenceId, referenceType);
        tags.add(created);
        return created;
    }
}
