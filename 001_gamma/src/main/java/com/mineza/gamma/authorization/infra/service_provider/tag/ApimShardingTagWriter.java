package com.mineza.gamma.authorization.infra.service_provider.tag;

import com.mineza.gamma.authorization.api.ApimShardingTagPort;
import com.mineza.gamma.authorization.api.AuthzCallerContext;
import com.mineza.gamma.authorization.core.pdp.model.AuthzTargetPdpIdFormat;
import com.mineza.gamma.authorization.service.exception.AuthzInvalidArgumentException;

import io.gravitee.rest.api.model.NewTagEntity;
import io.gravitee.rest.api.model.TagReferenceType;
import io.gravitee.rest.api.service.TagService;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.exceptions.ForbiddenAccessException;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

/**
 * Lists and creates the APIM organization tags a caller may use as a PDP sharding scope.
 */
@RequiredArgsConstructor
public class ApimShardingTagWriter implements ApimShardingTagPort {

    private final TagService tagService;

    @Override
    public void ensureTag(AuthzCallerContext caller, String tag) {
        if (tag == null || tag.isBlank()) {
            // A blank tag means "no tag": nothing to ensure.
            return;
        }
        // The format check runs before any lookup, so a malformed key is rejected without querying
        // the tag service.
        if (!AuthzTargetPdpIdFormat.isShardingTagKey(tag)) {
            throw new AuthzInvalidArgumentException(AuthzTargetPdpIdFormat.tagFormatMessage(tag));
        }
        // A tag the caller may already use is accepted without a write, so calling this again with
        // the same tag creates nothing.
        if (allowedTags(caller).contains(tag)) {
            return;
        }
        // Searches all organization tags, not only the caller's, so a key that exists but is not
        // the caller's is refused instead of created a second time.
        boolean declaredElsewhere = tagService
            .findByReference(caller.organizationId(), TagReferenceType.ORGANIZATION)
            .stream()
            .anyMatch(existing -> tag.equals(existing.getKey()));
        if (declaredElsewhere) {
            // The key already exists in the organization but the caller may not use it: refuse rather than
            // hand back a tag the caller is not entitled to use as their PDP's sharding scope.
            throw new ForbiddenAccessException();
        }
        NewTagEntity newTag = new NewTagEntity();
        newTag.setName(tag);
        newTag.setKey(tag);
        tagService.create(
            new ExecutionContext(caller.organizationId(), caller.environmentId()),
            newTag,
            caller.organizationId(),
            TagReferenceType.ORGANIZATION
        );
    }

    @Override
    public List<String> listTags(AuthzCallerContext caller) {
        // Sorted because the set from allowedTags has no order; the listing stays stable between
        // calls.
        return allowedTags(caller).stream().sorted().toList();
    }

    /**
     * Null and blank keys are dropped, so a blank entry never counts as a tag the caller may use.
     */
    private Set<String> allowedTags(AuthzCallerContext caller) {
        return tagService
            .findByUser(caller.userId(), caller.organizationId(), TagReferenceType.ORGANIZATION)
            .stream()
            .filter(key -> key != null && !key.isBlank())
            .collect(Collectors.toSet());
    }
}
