// Stand-in for the host's type: the sharding tags of an organization.
package io.gravitee.rest.api.service;

import io.gravitee.rest.api.model.NewTagEntity;
import io.gravitee.rest.api.model.TagEntity;
import io.gravitee.rest.api.model.TagReferenceType;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.List;
import java.util.Set;

public interface TagService {
    List<TagEntity> findByReference(String referenceId, TagReferenceType referenceType);

    /** The keys of the tags the user may use. */
    Set<String> findByUser(String userId, String referenceId, TagReferenceType referenceType);

    TagEntity create(ExecutionContext executionContext, NewTagEntity tag, String referenceId, TagReferenceType referenceType);
}
