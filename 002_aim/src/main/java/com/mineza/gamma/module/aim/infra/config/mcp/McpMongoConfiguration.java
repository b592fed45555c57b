/*
 * Provides the mongo-backed MCP proxy repository and two upgraders for MCP proxy data. The
 * repository runs on a separately built MongoTemplate that shares the management template's
 * database factory but uses its own converter with no custom conversions, and it is wrapped so
 * upstream auth goes through the credential encryptor. The upgraders take the shared management
 * template and a prefix read from the environment.
 */
package com.mineza.gamma.module.aim.infra.config.mcp;

import com.mineza.gamma.module.aim.core.mcp.port.repository.GammaMcpProxyRepository;
import com.mineza.gamma.module.aim.core.shared.port.CredentialEncryptor;
import com.mineza.gamma.module.aim.infra.config.AimPersistence;
import com.mineza.gamma.module.aim.infra.config.Backend;
import com.mineza.gamma.module.aim.infra.config.mongo.AimMongoPrefix;
import com.mineza.gamma.module.aim.infra.crypto.McpUpstreamAuthEncryptor;
import com.mineza.gamma.module.aim.infra.repository.mcp.EncryptingMcpProxyRepository;
import com.mineza.gamma.module.aim.infra.repository.mcp.MongoMcpProxyRepository;
import com.mineza.gamma.module.aim.infra.upgrade.McpProxyCollectionPrefixUpgrader;
import com.mineza.gamma.module.aim.infra.upgrade.McpProxyPlanMirrorUpgrader;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.convert.DefaultDbRefResolver;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.core.convert.MongoCustomConversions;
import org.springframework.data.mongodb.core.mapping.MongoMappingContext;

/**
 * Mongo wiring for the MCP proxy product.
 *
 * <p>Built on the shared <code>managementMongoTemplate</code> so writes land in the
 * management database.
 */
@AimPersistence(Backend.MONGO)
public class McpMongoConfiguration {

    /**
     * The AIM-owned MongoTemplate reuses the database factory of the shared template,
     * but with the AIM plugin's own {@link MappingMongoConverter}. The repository is
     * wrapped so upstream auth is encrypted with {@link McpUpstreamAuthEncryptor}.
     */
    @Bean
    public GammaMcpProxyRepository gammaMcpProxyRepository(
            @Qualifier("managementMongoTemplate") MongoOperations sharedTemplate,
            ApplicationContext applicationContext,
            CredentialEncryptor aimCredentialEncryptor
    ) {
        // Startup fails with ClassCastException if the qualified bean is not a MongoTemplate.
        var mongoTemplate = (MongoTemplate) sharedTemplate;
        // The factory fixes the database, so the plugin template writes where the shared one does.
        var dbFactory = mongoTemplate.getMongoDatabaseFactory();

        // No custom converters are registered; only the built-in conversions and simple types
        // apply.
        var conversions = new MongoCustomConversions(List.of());
        var mappingContext = new MongoMappingContext();
        // Taking the simple-type holder from the same conversions keeps the mapping context and
        // converter in agreement on which types need no entity mapping.
        mappingContext.setSimpleTypeHolder(conversions.getSimpleTypeHolder());
        mappingContext.setApplicationContext(applicationContext); // set BEFORE afterPropertiesSet
        mappingContext.afterPropertiesSet();

        var converter = new MappingMongoConverter(new DefaultDbRefResolver(dbFactory), mappingContext);
        converter.setCustomConversions(conversions);
        converter.setApplicationContext(applicationContext);
        // Calling afterPropertiesSet after the setters lets the converter initialise with the
        // conversions and context given above.
        converter.afterPropertiesSet();

        var pluginTemplate = new MongoTemplate(dbFactory, converter);
        // The repository receives only the plugin template; unlike the upgraders, it is given no
        // prefix here.
        GammaMcpProxyRepository inner = new MongoMcpProxyRepository(pluginTemplate);
        // Spring exposes only the encrypting wrapper, so every call through
        // GammaMcpProxyRepository passes through McpUpstreamAuthEncryptor.
        return new EncryptingMcpProxyRepository(inner, new McpUpstreamAuthEncryptor(aimCredentialEncryptor));
    }

    /**
     * Both upgraders use the shared template directly, not the plugin template built above, plus
     * the prefix AimMongoPrefix resolves from the environment.
     */
    @Bean
    public McpProxyCollectionPrefixUpgrader mcpProxyCollectionPrefixUpgrader(
            @Qualifier("managementMongoTemplate") MongoOperations sharedTemplate,
            Environment environment) {
        return new McpProxyCollectionPrefixUpgrader(sharedTemplate, AimMongoPrefix.of(environment));
    }

    /**
     * Built the same way as the collection-prefix upgrader above.
     */
    @Bean
    public McpProxyPlanMirrorUpgrader mcpProxyPlanMirrorUpgrader(
            @Qualifier("managementMongoTemplate") MongoOperations sharedTemplate,
            Environment environment) {
        return new McpProxyPlanMirrorUpgrader(sharedTemplate, AimMongoPrefix.of(environment));
    }
}
