package com.mineza.gamma.module.aim.infra.service_provider.provider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;
import com.mineza.gamma.module.aim.core.authprofile.model.SecretMaterial;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderCredentialExchangeUnsupportedException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderCredentialRejectedException;
import com.mineza.gamma.module.aim.core.provider.exception.ProviderServiceUnreachableException;
import com.mineza.gamma.module.aim.core.provider.model.ProviderConnection;
import com.mineza.gamma.module.aim.core.provider.model.ProviderModel;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Lists a provider's models with one authenticated GET: the {@code data[].id} of OpenAI-style answers, or the
 * {@code models[].name} of Gemini's (without its {@code models/} prefix).
 */
class ModelsListing {

    private static final TransportFailures GENERIC = new TransportFailures() {
        @Override
        public RuntimeException unreachable(String serviceType, Cause cause, @Nullable Throwable error) {
            return new ProviderServiceUnreachableException(serviceType, cause.name().toLowerCase().replace('_', ' '), error);
        }

        @Override
        public RuntimeException unresolvable() {
            return ProviderServiceUnreachableException.because("The provider's host could not be resolved", null);
        }
    };

    private final ProviderHttpClient http;
    private final ObjectMapper objectMapper;

    ModelsListing(ProviderHttpClient http, ObjectMapper objectMapper) {
        this.http = http;
        this.objectMapper = objectMapper;
    }

    List<ProviderModel> list(ProviderConnection connection, String url, Map<String, String> headers, @Nullable SecretMaterial credentials,
            Supplier<RuntimeException> notListed) {
        HttpResponse<byte[]> response = get(connection, url, headers, credentials);
        if (response.statusCode() == 401 || response.statusCode() == 403) {
            throw new ProviderCredentialRejectedException(connection.serviceType(), response.statusCode());
        }
        if (response.statusCode() / 100 != 2) {
            throw notListed.get();
        }
        JsonNode body;
        try {
            body = objectMapper.readTree(response.body());
        } catch (IOException e) {
            throw notListed.get();
        }
        List<ProviderModel> models = new ArrayList<>();
        body.path("data").forEach(m -> models.add(new ProviderModel(m.path("id").asText(), m.path("id").asText())));
        body.path("models").forEach(m -> {
            String name = m.path("name").asText().replaceFirst("^models/", "");
            models.add(new ProviderModel(name, name));
        });
        return models;
    }

    HttpResponse<byte[]> get(ProviderConnection connection, String url, Map<String, String> headers, @Nullable SecretMaterial credentials) {
        HttpRequest.Builder request = HttpRequest.newBuilder(ProviderHttpClient.uriOf(connection.serviceType(), url))
            .timeout(ProviderHttpClient.TIMEOUT)
            .header("Accept", "application/json")
            .GET();
        connection.headers().forEach(request::header);
        headers.forEach(request::header);
        credentialHeaders(credentials).forEach(request::setHeader);
        HttpRequest built = request.build();
        var client = http.wording(GENERIC);
        client.guard(built.uri());
        return client.send(built, connection.serviceType());
    }

    private static Map<String, String> credentialHeaders(@Nullable SecretMaterial credentials) {
        return switch (credentials) {
            case null -> Map.of();
            case SecretMaterial.ApiKey key -> ProviderHttpClient.credentialHeader(key.headerName(), key.value());
            case SecretMaterial.Bearer bearer -> ProviderHttpClient.credentialHeader("Authorization", "Bearer " + bearer.token());
            case SecretMaterial.Basic basic -> ProviderHttpClient.credentialHeader("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((basic.username() + ":" + basic.password()).getBytes(StandardCharsets.UTF_8)));
            case SecretMaterial.OAuth2ClientCredentials ignored -> throw new ProviderCredentialExchangeUnsupportedException(AuthProfileStrategy.OAUTH2);
            case SecretMaterial.ServiceAccount ignored -> throw new ProviderCredentialExchangeUnsupportedException(AuthProfileStrategy.SERVICE_ACCOUNT);
        };
    }
}
