/*
 * Converts between REST DTOs and core models for auth profiles and workflow tools. Outbound, it
 * builds auth-profile responses, usage listings, workflow-tool responses and publish results. The
 * update variant of the auth-profile response reuses the plain one and attaches a propagation
 * summary, and publish results embed the tool response. Inbound, it turns credential requests into
 * core credentials by kind and source-auth requests into core values. Source auth uses the same
 * DTO shape in both directions.
 */
package com.mineza.gamma.module.aim.rest.resource.mapper;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfile;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileCredentialContext;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileCredentials;
import com.mineza.gamma.module.aim.core.authprofile.model.CredentialActor;
import com.mineza.gamma.module.aim.core.authprofile.model.CredentialUsage;
import com.mineza.gamma.module.aim.core.authprofile.use_case.UpdateAuthProfileUseCase;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowSourceAuth;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowTool;
import com.mineza.gamma.module.aim.core.workflow.use_case.PublishWorkflowToolUseCase;
import com.mineza.gamma.module.aim.rest.resource.dto.OwnerDto;
import com.mineza.gamma.module.aim.rest.resource.dto.authprofile.AuthProfileCredentialContextDto;
import com.mineza.gamma.module.aim.rest.resource.dto.authprofile.AuthProfileCredentialsRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.authprofile.AuthProfileResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.authprofile.AuthProfileUsagesResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.provider.ProviderPropagationResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.workflow.PublishWorkflowToolResponse;
import com.mineza.gamma.module.aim.rest.resource.dto.workflow.WorkflowSourceAuthRequest;
import com.mineza.gamma.module.aim.rest.resource.dto.workflow.WorkflowToolResponse;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Maps workflow-tool and auth-profile domain objects to and from DTOs. */
public final class WorkflowDtoMapper {

    private WorkflowDtoMapper() {}

    public static AuthProfileUsagesResponse toAuthProfileUsagesResponse(
                List<CredentialUsage> usages,
                boolean gatewayKeepsLastCopy) {
        // Each usage is copied along with its nested list of published-in entries; an empty nested
        // list gives an empty list. gatewayKeepsLastCopy is passed through unchanged.
        var usageDtos = usages.stream().map(u -> new AuthProfileUsagesResponse.Usage(
                    u.family(),
                    u.id(),
                    u.name(),
                    u.credentialIsSnapshotted(),
                    u.publishedIn().stream().map(a -> new AuthProfileUsagesResponse.PublishedIn(
                                        a.id(), a.name(), a.updatedAt()
                            )
                    ).toList()
            )
        ).toList();
        return new AuthProfileUsagesResponse(usageDtos, gatewayKeepsLastCopy);
    }

    public static AuthProfileResponse toAuthProfileResponse(
                AuthProfile profile,
                @Nullable AuthProfileCredentialContext context,
                @Nullable String ownerDisplayName,
                CredentialActor actor
        ) {
        // The owner DTO gets the caller-supplied display name and no type. A null context yields
        // no credential context, and manageability is computed from the profile for the given
        // actor. The trailing null leaves propagation unset; only toAuthProfileUpdateResponse
        // fills it in.
        return new AuthProfileResponse(
                profile.id(),
                profile.name(),
                profile.strategy(),
                profile.owner() == null ? null
                        : new OwnerDto(profile.owner(), ownerDisplayName, null),
                profile.expiresAt(),
                profile.origin(),
                profile.createdAt(),
                profile.updatedAt(),
                profile.credentialsRotatedAt(),
                profile.serviceId(),
                context == null ? null
                        : new AuthProfileCredentialContextDto(
                                context.headerName(),
                                context.tokenUrl(),
                                context.clientId(),
                                context.scopes(),
                                context.audience()
                        ),
                profile.isManageableBy(actor),
                null
        );
    }

    /** Attaches the {@code propagation} summary from the update output. */
    public static AuthProfileResponse toAuthProfileUpdateResponse(
                UpdateAuthProfileUseCase.Output output,
                @Nullable String ownerDisplayName,
                CredentialActor actor
        ) {
        // The credential context is passed as null, so update responses never include it.
        // Propagation is then attached to the otherwise complete response.
        return toAuthProfileResponse(output.profile(), null, ownerDisplayName, actor)
                .withPropagation(
                        ProviderPropagationResponse
                                .from(output.propagation())
                );
    }

    public static AuthProfileCredentials toCredentials(
            AuthProfileCredentialsRequest request
    ) {
        // This is an exhaustive pattern switch over the sealed request kinds, so adding a
        // credential kind fails to compile until it is mapped here. Each branch copies its fields
        // one to one into the matching core credential, including tokens, client secrets and
        // passwords.
        return switch (request) {
            case AuthProfileCredentialsRequest.Bearer bearer ->
                new AuthProfileCredentials.Bearer(bearer.token());
            case AuthProfileCredentialsRequest.ApiKey apiKey ->
                new AuthProfileCredentials.ApiKey(apiKey.headerName(), apiKey.value());
            case AuthProfileCredentialsRequest.OAuth2ClientCredentials oauth ->
                new AuthProfileCredentials.OAuth2ClientCredentials(
                        oauth.tokenUrl(), oauth.clientId(), oauth.clientSecret(), oauth.scopes(), oauth.audience()
                );
            case AuthProfileCredentialsRequest.Basic basic ->
                new AuthProfileCredentials.Basic(basic.username(), basic.password());
            case AuthProfileCredentialsRequest.ServiceAccount serviceAccount ->
                new AuthProfileCredentials.ServiceAccount(serviceAccount.serviceAccountKey());
        };
    }

    public static WorkflowToolResponse toWorkflowToolResponse(WorkflowTool wf) {
        // A null source-auth list becomes an empty list, so the response always carries a list.
        var sourceAuthList = wf.sourceAuth() != null
                ? wf.sourceAuth().stream().map(WorkflowDtoMapper::toSourceAuthRequest).toList()
                : List.<WorkflowSourceAuthRequest>of();

        return new WorkflowToolResponse(
                wf.id(),
                wf.entityId(),
                wf.name(),
                wf.description(),
                wf.status(),
                wf.draftArazzo(),
                wf.graphState(),
                sourceAuthList,
                wf.publishedMcpToolId(),
                wf.createdAt(),
                wf.updatedAt()
        );
    }

    public static PublishWorkflowToolResponse toPublishWorkflowToolResponse(
                PublishWorkflowToolUseCase.Output output
        ) {
        // The tool is rendered with toWorkflowToolResponse, and the boolean is always false from
        // this mapper. Each entry of mustBeResavedIn becomes an id, a name and a context path.
        return new PublishWorkflowToolResponse(
                toWorkflowToolResponse(output.tool()),
                false,
                output.mustBeResavedIn().stream()
                        .map(d -> new PublishWorkflowToolResponse.PublishedInStudioResponse(
                                d.id(),
                                d.name(),
                                d.contextPath()))
                        .toList()
        );
    }

    public static WorkflowSourceAuth toSourceAuth(WorkflowSourceAuthRequest req) {
        // Copies source ref, API entity id and auth profile id in the same order as
        // toSourceAuthRequest, so a round trip keeps the same field values.
        return new WorkflowSourceAuth(req.sourceRef(), req.apiEntityId(), req.authProfileId());
    }

    private static WorkflowSourceAuthRequest toSourceAuthRequest(WorkflowSourceAuth sa) {
        // Responses reuse the request DTO for source auth, which keeps the two directions
        // symmetric.
        return new WorkflowSourceAuthRequest(sa.sourceRef(), sa.apiEntityId(), sa.authProfileId());
    }
}
