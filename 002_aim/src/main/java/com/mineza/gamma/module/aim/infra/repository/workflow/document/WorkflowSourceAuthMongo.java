/*
 * Converts a workflow source's authentication between its domain record and this Mongo document,
 * turning the auth profile UUID into text and back, with null kept as null in both directions.
 */
package com.mineza.gamma.module.aim.infra.repository.workflow.document;

import com.mineza.gamma.module.aim.core.workflow.model.WorkflowSourceAuth;

import java.util.UUID;

import lombok.Data;

/**
 * MongoDB projection of a workflow source's authentication ({@link WorkflowSourceAuth}).
 * The auth profile id is stored as its string form.
 */
@Data
public class WorkflowSourceAuthMongo {

    private String sourceRef;
    private String apiEntityId;
    private String authProfileId;

    public static WorkflowSourceAuthMongo fromDomain(WorkflowSourceAuth auth) {
        WorkflowSourceAuthMongo doc = new WorkflowSourceAuthMongo();
        doc.sourceRef = auth.sourceRef();
        doc.apiEntityId = auth.apiEntityId();
        // A null profile id stays null instead of becoming the text "null".
        doc.authProfileId = auth.authProfileId() != null ? auth.authProfileId().toString() : null;
        return doc;
    }

    public WorkflowSourceAuth toDomain() {
        // UUID.fromString throws IllegalArgumentException if the stored text is not a valid UUID.
        return new WorkflowSourceAuth(
                sourceRef,
                apiEntityId,
                authProfileId != null ? UUID.fromString(authProfileId) : null);
    }
}
