/*
 * Under Mongo persistence, derives a dedicated workflowMongoTemplate from the database factory of
 * the shared managementMongoTemplate using CatalogMongoTemplateFactory. The auth profile and
 * workflow tool repositories are then wired to that template by qualifier. The new template
 * therefore reaches the same database as the shared one.
 */
package com.mineza.gamma.module.aim.infra.config.workflow;

import com.mineza.gamma.module.aim.core.authprofile.port.repository.AuthProfileRepository;
import com.mineza.gamma.module.aim.core.workflow.port.repository.WorkflowToolRepository;
import com.mineza.gamma.module.aim.infra.config.AimPersistence;
import com.mineza.gamma.module.aim.infra.config.Backend;
import com.mineza.gamma.module.aim.infra.repository.authprofile.MongoAuthProfileRepository;
import com.mineza.gamma.module.aim.infra.repository.catalog.CatalogMongoTemplateFactory;
import com.mineza.gamma.module.aim.infra.repository.workflow.MongoWorkflowToolRepository;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.MongoTemplate;

@AimPersistence(Backend.MONGO)
public class WorkflowMongoConfiguration {

    @Bean
    public MongoTemplate workflowMongoTemplate(
        @Qualifier("managementMongoTemplate") MongoOperations sharedTemplate,
        ApplicationContext applicationContext
    ) {
        // The cast requires the managementMongoTemplate bean to be a MongoTemplate instance; any
        // other MongoOperations implementation fails here with a ClassCastException at context
        // startup.
        return CatalogMongoTemplateFactory.create(
            ((MongoTemplate) sharedTemplate).getMongoDatabaseFactory(),
            applicationContext
        );
    }

    @Bean
    public AuthProfileRepository authProfileRepository(@Qualifier("workflowMongoTemplate") MongoTemplate workflowMongoTemplate) {
        // Uses the workflow template, not the shared management one, so both repositories here
        // share one template built by CatalogMongoTemplateFactory.
        return new MongoAuthProfileRepository(workflowMongoTemplate);
    }

    @Bean
    public WorkflowToolRepository workflowToolRepository(@Qualifier("workflowMongoTemplate") MongoTemplate workflowMongoTemplate) {
        return new MongoWorkflowToolRepository(workflowMongoTemplate);
    }
}
