/*
 * Lists the model deployments of one account through the management API. The method builds the URL
 * from the source's subscription, resource group and account, sends one GET with the caller's
 * bearer token, and turns each entry of the value array into a ModelImportCandidate. Any non-2xx
 * status, I/O error or interruption becomes an IllegalStateException, so callers deal with only
 * one failure type.
 */
package com.mineza.gamma.module.aim.catalog.imports;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.source.model.AzureFoundrySourceDef;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Lists the model deployments of an Azure AI Foundry account through the Azure management API, with the user's token. */
public class AzureFoundryClient {

    private static final String MANAGEMENT = "https://management.azure.com";
    private static final String DEFAULT_API_VERSION = "2024-10-01";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpClient httpClient = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(10))
        .build();

    public List<ModelImportCandidate> listDeployments(AzureFoundrySourceDef source, String bearerToken) {
        // A null or blank apiVersion falls back to the default.
        String apiVersion = source.apiVersion() == null || source.apiVersion().isBlank() ? DEFAULT_API_VERSION : source.apiVersion();
        // Each identifier is URL-encoded. A null identifier makes URLEncoder throw before any
        // request is sent.
        URI uri = URI.create(MANAGEMENT + "/subscriptions/" + enc(source.subscriptionId()) + "/resourceGroups/" + enc(source.resourceGroup())
            + "/providers/Microsoft.CognitiveServices/accounts/" + enc(source.accountName()) + "/deployments?api-version=" + enc(apiVersion));
        HttpRequest request = HttpRequest.newBuilder(uri)
            .header("Authorization", "Bearer " + bearerToken)
            .header("Accept", "application/json")
            .timeout(Duration.ofSeconds(20))
            .GET()
            .build();
        JsonNode body;
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                // Only the status code is reported; the response body is dropped.
                throw new IllegalStateException("Azure deployments listing returned HTTP " + response.statusCode());
            }
            body = MAPPER.readTree(response.body());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Azure deployments listing was interrupted", e);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Azure deployments listing failed: " + e.getMessage(), e);
        }
        List<ModelImportCandidate> candidates = new ArrayList<>();
        // If value is missing, path gives a missing node that iterates nothing, so the result is
        // an empty list rather than an error.
        for (JsonNode deployment : body.path("value")) {
            JsonNode model = deployment.path("properties").path("model");
            String name = deployment.path("name").asText();
            // The deployment name fills both of the first two fields. Format and model name become
            // null when absent, and the remaining fields get fixed empty values.
            candidates.add(new ModelImportCandidate(name, name, model.path("format").asText(null), model.path("name").asText(null),
                null, List.of(), null, false));
        }
        return candidates;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
