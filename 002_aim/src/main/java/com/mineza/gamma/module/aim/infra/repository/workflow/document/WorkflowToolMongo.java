/*
 * Converts workflow tools to and from a Spring Data MongoDB document whose collection name
 * includes the configured prefix. UUIDs and the status enum are held as strings, and Lombok's
 * @Data supplies getters and setters for every field.
 */
package com.mineza.gamma.module.aim.infra.repository.workflow.document;

import com.mineza.gamma.module.aim.core.workflow.model.WorkflowTool;
import com.mineza.gamma.module.aim.core.workflow.model.WorkflowToolStatus;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/** MongoDB document of a {@link WorkflowTool}; ids are stored as strings. */
@Data
@Document(collection = "#{@environment.getProperty('management.mongodb.prefix')}aim_workflow_tools")
public class WorkflowToolMongo {

    @Id
    private String id;
    private String environmentId;
    private String entityId;
    private String name;
    private String description;
    private String status;
    private String draftArazzo;
    private String graphState;
    private List<WorkflowSourceAuthMongo> sourceAuth;
    private String publishedMcpToolId;
    private Instant createdAt;
    private Instant updatedAt;

    public static WorkflowToolMongo fromDomain(WorkflowTool tool) {
        WorkflowToolMongo doc = new WorkflowToolMongo();
        doc.id = tool.id().toString();
        doc.environmentId = tool.environmentId();
        doc.entityId = tool.entityId();
        doc.name = tool.name();
        doc.description = tool.description();
        // A null status stays null; otherwise the enum name is stored and read back with valueOf,
        // which throws for a name WorkflowToolStatus does not define.
        doc.status = tool.status() == null ? null : tool.status().name();
        doc.draftArazzo = tool.draftArazzo();
        doc.graphState = tool.graphState();
        // A null sourceAuth list is stored as an empty list, so a tool saved with null reads back
        // with an empty list, not null.
        doc.sourceAuth = tool.sourceAuth() == null ? List.of() : tool.sourceAuth().stream().map(WorkflowSourceAuthMongo::fromDomain).toList();
        doc.publishedMcpToolId = tool.publishedMcpToolId() == null ? null : tool.publishedMcpToolId().toString();
        doc.createdAt = tool.createdAt();
        doc.updatedAt = tool.updatedAt();
        return doc;
    }

    public WorkflowTool toDomain() {
        // UUID.fromString throws IllegalArgumentException when the stored id is not a UUID; an
        // absent publishedMcpToolId stays null.
        return new WorkflowTool(
            UUID.fromString(id),
            environmentId,
            entityId,
            name,
            description,
            status == null ? null : WorkflowToolStatus.valueOf(status),
            draftArazzo,
            graphState,
            sourceAuth == null ? List.of() : sourceAuth.stream().map(WorkflowSourceAuthMongo::toDomain).toList(),
            publishedMcpToolId == null ? null : UUID.fromString(publishedMcpToolId),
            createdAt,
            updatedAt);
    }
}
