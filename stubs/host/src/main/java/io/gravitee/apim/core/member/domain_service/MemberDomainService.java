// Stand-in for the host's type: the members of a reference.
package io.gravitee.apim.core.member.domain_service;

import io.gravitee.rest.api.model.MemberEntity;
import io.gravitee.rest.api.model.MembershipReferenceType;
import io.gravitee.rest.api.service.common.ExecutionContext;
import java.util.Collection;

public interface MemberDomainService {
    Collection<MemberEntity> getMembersByReference(
        ExecutionContext executionContext,
        MembershipReferenceType referenceType,
        String referenceId
    );
}
