/*
 * Serializes one API and its plans into the export envelope as pretty-printed JSON, with a
 * filename derived from the API's name and version. The port method turns any gamma object into a
 * tree and delegates to the JsonNode overload. That overload checks the API belongs to the
 * caller's environment before building anything. Plans are written in ascending order, with their
 * security configuration turned back into an object through ClassicExportNodes.asObject, so the
 * reader finds the same shape it accepts on import.
 */
package com.mineza.gamma.module.aim.infra.service_provider.deployable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.gamma.module.aim.core.deployable.model.GammaExportFile;
import com.mineza.gamma.module.aim.core.deployable.port.service_provider.DeployableExportPort;

import io.gravitee.apim.core.api.crud_service.ApiCrudService;
import io.gravitee.apim.core.exception.TechnicalDomainException;
import io.gravitee.apim.core.plan.crud_service.PlanCrudService;
import io.gravitee.apim.core.plan.model.Plan;
import io.gravitee.rest.api.service.common.ExecutionContext;

import java.util.Comparator;
import java.util.Locale;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Writes the export file of a deployable: {@code {"api": <v4 definition>, "plans": [...], "gamma": {...}}}, the shape
 * {@link ClassicExportNodes} reads back. The {@code plans} section is left out when the excluded sections name it;
 * the {@code gamma} block only when one is given.
 */
@Component
@RequiredArgsConstructor
public class GammaExportEnvelopeWriter implements DeployableExportPort {

    /**
     * Used both as the section name looked up in the excluded set and as the JSON field name.
     */
    private static final String PLANS = "plans";

    private final ApiCrudService apiCrudService;
    private final PlanCrudService planCrudService;
    private final ObjectMapper objectMapper;

    @Override
    public GammaExportFile export(String apiId, @Nullable Object mainJson, Set<String> sections, ExecutionContext e, String actor) {
        // A null mainJson means no gamma block; otherwise the object is converted to a tree with
        // the injected mapper.
        return export(apiId, mainJson == null ? null : objectMapper.<JsonNode>valueToTree(mainJson), sections, e, actor);
    }

    public GammaExportFile export(String apiId, @Nullable JsonNode gammaBlock, Set<String> excluded, ExecutionContext ctx, String userId) {
        var api = apiCrudService.get(apiId);
        // An API of another environment is reported as ApiNotFoundException and nothing is
        // exported.
        if (!api.belongsToEnvironment(ctx.getEnvironmentId())) {
            throw new io.gravitee.apim.core.api.exception.ApiNotFoundException(apiId);
        }
        ObjectNode root = objectMapper.createObjectNode();
        // Without a stored definition the api node starts empty; the fields put below overwrite
        // any of the same name from the definition.
        ObjectNode apiNode = api.getApiDefinitionValue() == null
            ? objectMapper.createObjectNode()
            : objectMapper.valueToTree(api.getApiDefinitionValue());
        apiNode.put("id", api.getId());
        apiNode.put("name", api.getName());
        apiNode.put("description", api.getDescription());
        // definitionVersion is always written as V4, whatever the definition holds.
        apiNode.put("definitionVersion", "V4");
        if (api.getType() != null) {
            apiNode.put("type", api.getType().name());
        }
        root.set("api", apiNode);
        // A null excluded set exports every section.
        if (excluded == null || !excluded.contains(PLANS)) {
            ArrayNode plans = root.putArray(PLANS);
            // Plans are written in ascending order, the order reorderPlan maintains.
            planCrudService.findByApiId(apiId).stream().sorted(Comparator.comparingInt(Plan::getOrder)).forEach(plan -> plans.add(planNode(plan)));
        }
        // A gamma block that is JSON null is left out as well.
        if (gammaBlock != null && !gammaBlock.isNull()) {
            root.set("gamma", gammaBlock);
        }
        try {
            return new GammaExportFile(filename(api.getName(), api.getVersion()), objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(root));
        } catch (JsonProcessingException e) {
            // A serialization failure is reported as a TechnicalDomainException carrying the API
            // id.
            throw new TechnicalDomainException("Unable to write the export of API " + apiId, e);
        }
    }

    private ObjectNode planNode(Plan plan) {
        ObjectNode node = objectMapper.createObjectNode();
        node.put("id", plan.getId());
        node.put("name", plan.getName());
        node.put("description", plan.getDescription());
        // A null validation is written as JSON null.
        node.put("validation", plan.getValidation() == null ? null : plan.getValidation().name());
        node.put("commentRequired", plan.isCommentRequired());
        node.put("order", plan.getOrder());
        if (plan.getPlanStatus() != null) {
            node.put("status", plan.getPlanStatus().name());
        }
        // The plan's own security wins; the HTTP v4 definition's security is the fallback.
        var security = plan.getPlanSecurity() != null ? plan.getPlanSecurity()
            : plan.getPlanDefinitionHttpV4() == null ? null : plan.getPlanDefinitionHttpV4().getSecurity();
        if (security != null) {
            ObjectNode securityNode = node.putObject("security");
            securityNode.put("type", security.getType());
            // A null configuration becomes "{}" and so an empty object; a stored string that is
            // not JSON throws InvalidImportEnvelopeException from asObject.
            securityNode.set("configuration", ClassicExportNodes.asObject(objectMapper.getNodeFactory().textNode(
                security.getConfiguration() == null ? "{}" : security.getConfiguration())));
        }
        return node;
    }

    private static String filename(String name, @Nullable String version) {
        // Lowercases, then replaces each run of other characters with one dash: name "My API" with
        // version "1.0" gives "my-api-1.0.json"; a null version adds no suffix.
        String base = (name + (version == null ? "" : "-" + version)).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]+", "-");
        return base + ".json";
    }
}
