// Stand-in for the host's API duplication: copies the stored API under a new id and context path, with its plans,
// members and groups unless the options leave them out; the copy is stopped and has the source's primary owner.
package io.gravitee.apim.host.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.gravitee.apim.core.audit.model.AuditInfo;
import io.gravitee.apim.core.exception.NotFoundDomainException;
import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.apim.core.membership.exception.ApiPrimaryOwnerNotFoundException;
import io.gravitee.apim.core.membership.model.Membership;
import io.gravitee.definition.model.v4.listener.http.HttpListener;
import io.gravitee.repository.management.model.Api;
import io.gravitee.repository.management.model.LifecycleState;
import io.gravitee.rest.api.model.v4.api.ApiEntity;
import io.gravitee.rest.api.model.v4.api.DuplicateOptions;
import io.gravitee.rest.api.service.common.ExecutionContext;
import io.gravitee.rest.api.service.v4.ApiDuplicateService;
import io.gravitee.rest.api.service.v4.ApiSearchService;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class InMemoryApiDuplicateService implements ApiDuplicateService {

    private final InMemoryApiRepository apis;
    private final InMemoryPlanCrudService plans;
    private final InMemoryMembershipCrudService memberships;
    private final InMemoryApiPrimaryOwnerDomainService primaryOwners;
    private final ApiSearchService apiSearchService;
    private final ObjectMapper objectMapper;

    public InMemoryApiDuplicateService(
        InMemoryApiRepository apis,
        InMemoryPlanCrudService plans,
        InMemoryMembershipCrudService memberships,
        InMemoryApiPrimaryOwnerDomainService primaryOwners,
        @Lazy ApiSearchService apiSearchService,
        ObjectMapper objectMapper
    ) {
        this.apis = apis;
        this.plans = plans;
        this.memberships = memberships;
        this.primaryOwners = primaryOwners;
        this.apiSearchService = apiSearchService;
        this.objectMapper = objectMapper;
    }

    @Override
    public ApiEntity duplicate(ExecutionContext executionContext, ApiEntity source, DuplicateOptions options) {
        Api stored = apis.findById(source.getId()).orElseThrow(() -> new NotFoundDomainException("API " + source.getId() + " not found", source.getId()));
        List<DuplicateOptions.FilteredFieldsEnum> left = options.getFilteredFields() == null ? List.of() : options.getFilteredFields();
        String id = UUID.randomUUID().toString();
        try {
            Api copy = objectMapper.readValue(objectMapper.writeValueAsString(stored), Api.class);
            copy.setId(id);
            copy.setLifecycleState(LifecycleState.STOPPED);
            copy.setApiLifecycleState(null);
            copy.setCreatedAt(new Date());
            copy.setUpdatedAt(copy.getCreatedAt());
            if (options.getVersion() != null) {
                copy.setVersion(options.getVersion());
            }
            if (left.contains(DuplicateOptions.FilteredFieldsEnum.GROUPS)) {
                copy.setGroups(null);
            }
            if (copy.getDefinition() != null) {
                var definition = objectMapper.readValue(copy.getDefinition(), io.gravitee.definition.model.v4.Api.class);
                definition.setId(id);
                if (options.getVersion() != null) {
                    definition.setApiVersion(options.getVersion());
                }
                if (definition.getListeners() != null) {
                    definition.getListeners().stream()
                        .filter(HttpListener.class::isInstance)
                        .map(HttpListener.class::cast)
                        .filter(l -> l.getPaths() != null && !l.getPaths().isEmpty())
                        .findFirst()
                        .ifPresent(l -> l.getPaths().getFirst().setPath(options.getContextPath()));
                }
                copy.setDefinition(objectMapper.writeValueAsString(definition));
            }
            apis.save(copy);
        } catch (JsonProcessingException e) {
            throw new TechnicalDomainException("Unable to duplicate the API " + source.getId(), e);
        }
        if (!left.contains(DuplicateOptions.FilteredFieldsEnum.PLANS)) {
            plans.findByApiId(source.getId()).forEach(p -> plans.create(p.toBuilder().id(UUID.randomUUID().toString()).apiId(id).referenceId(id).build()));
        }
        if (!left.contains(DuplicateOptions.FilteredFieldsEnum.MEMBERS)) {
            memberships.byReference(Membership.ReferenceType.API, source.getId()).forEach(m -> memberships.create(m.toBuilder().id(null).referenceId(id).build()));
        }
        try {
            primaryOwners.createApiPrimaryOwnerMembership(id, primaryOwners.getApiPrimaryOwner(executionContext.getOrganizationId(), source.getId()),
                new AuditInfo(executionContext.getOrganizationId(), executionContext.getEnvironmentId(), null));
        } catch (ApiPrimaryOwnerNotFoundException e) {
            // a source without owner gives a copy without owner
        }
        return apiSearchService.findById(executionContext, id);
    }
}
