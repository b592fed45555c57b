package com.mineza.gamma.module.aim.core.workflow.domain_service;

import io.gravitee.apim.core.DomainService;
import io.gravitee.apim.core.exception.ValidationDomainException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.snakeyaml.engine.v2.exceptions.YamlEngineException;

@DomainService
public class WorkflowArazzoDocumentReader {

    /**
     * One source description: its name in the document and the API id taken from its url.
     */
    public record SourceRef(String name, String apiId) {}

    public record ParsedDocument(String workflowId, List<SourceRef> sources) {}

    public ParsedDocument read(String arazzoYaml) {
        // Blank or null text is refused before any parsing is attempted.
        if (arazzoYaml == null || arazzoYaml.isBlank()) {
            throw new ValidationDomainException("Arazzo YAML is required to execute a workflow");
        }
        Object parsed;
        try {
            parsed = ArazzoYaml.load(arazzoYaml);
        } catch (YamlEngineException e) {
            throw new ValidationDomainException("Invalid Arazzo YAML: " + e.getMessage());
        }
        if (!(parsed instanceof Map<?, ?> root)) {
            throw new ValidationDomainException("Arazzo document must be a YAML mapping");
        }

        String workflowId = readWorkflowId(root);
        List<SourceRef> sources = readSourceDescriptions(root);
        return new ParsedDocument(workflowId, sources);
    }

    private String readWorkflowId(Map<?, ?> root) {
        Object workflowsObj = root.get("workflows");
        if (!(workflowsObj instanceof List<?> workflows) || workflows.isEmpty()) {
            throw new ValidationDomainException("At least one workflow is required");
        }
        // Only the first workflow is read; any further workflows are not examined here.
        Object first = workflows.getFirst();
        if (!(first instanceof Map<?, ?> workflow)) {
            throw new ValidationDomainException("Workflow must be a mapping");
        }
        Object workflowId = workflow.get("workflowId");
        // Non-string ids are converted with String.valueOf, so a numeric workflowId 42 becomes
        // "42".
        if (workflowId == null || String.valueOf(workflowId).isBlank()) {
            throw new ValidationDomainException("workflowId is required");
        }
        return String.valueOf(workflowId);
    }

    List<SourceRef> readSourceDescriptions(Map<?, ?> root) {
        Object sourcesObj = root.get("sourceDescriptions");
        // A missing or non-list sourceDescriptions yields no sources instead of an error.
        if (!(sourcesObj instanceof List<?> sourceDescriptions)) {
            return List.of();
        }
        ArrayList<SourceRef> sources = new ArrayList<>();
        // Errors are collected across all entries and thrown together, so one exception reports
        // every bad index.
        ArrayList<String> errors = new ArrayList<>();
        for (int i = 0; i < sourceDescriptions.size(); i++) {
            Object item = sourceDescriptions.get(i);
            if (!(item instanceof Map<?, ?> source)) {
                errors.add("sourceDescriptions[" + i + "]: not a mapping");
                continue;
            }
            Object name = source.get("name");
            Object url = source.get("url");
            if (name == null || url == null) {
                errors.add("sourceDescriptions[" + i + "]: missing name or url");
                continue;
            }
            String apiId = parseApimApiId(String.valueOf(url));
            if (apiId == null) {
                errors.add("sourceDescriptions[" + i + "] ('" + name + "'): url '" + url + "' is not a valid apim://api/ reference");
                continue;
            }
            sources.add(new SourceRef(String.valueOf(name), apiId));
        }
        if (!errors.isEmpty()) {
            throw new ValidationDomainException("Invalid sourceDescriptions entries: " + String.join("; ", errors));
        }
        return List.copyOf(sources);
    }

    static String parseApimApiId(String url) {
        if (url == null || url.isBlank()) {
            return null;
        }
        String prefix = "apim://api/";
        if (!url.startsWith(prefix)) {
            return null;
        }
        String apiId = url.substring(prefix.length()).trim();
        int slash = apiId.indexOf('/');
        if (slash >= 0) {
            apiId = apiId.substring(0, slash);
        }
        return apiId.isBlank() ? null : apiId;
    }
}
