/*
 * Maps provider authentication between JSON and the core model. Jackson reads the "type" property
 * to pick one of four records, each record's toCore builds the matching core auth, and fromCore
 * maps back the other way. The switch in fromCore has no default branch, so a new auth variant
 * needs a subtype entry, a record and a switch case here.
 */
package com.mineza.gamma.module.aim.rest.resource.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.mineza.gamma.module.aim.core.llm.model.LlmProviderAuth;

import jakarta.validation.constraints.NotBlank;

/**
 * A body whose "type" is missing, or is not one of NONE, API_KEY, BEARER or SERVICE_ACCOUNT, fails
 * to deserialize, because no default subtype is set.
 */
@JsonTypeInfo(
              use = JsonTypeInfo.Id.NAME,
              include = JsonTypeInfo.As.PROPERTY,
              property = "type")
@JsonSubTypes({
                @JsonSubTypes.Type(value = LlmProviderAuthDto.None.class, name = "NONE"),
                @JsonSubTypes.Type(value = LlmProviderAuthDto.ApiKey.class, name = "API_KEY"),
                @JsonSubTypes.Type(value = LlmProviderAuthDto.Bearer.class, name = "BEARER"),
                @JsonSubTypes.Type(value = LlmProviderAuthDto.ServiceAccount.class, name = "SERVICE_ACCOUNT")
})
public sealed interface LlmProviderAuthDto {

    // Builds the core auth value; LlmProviderDto.Inline calls it while converting an inline
    // provider.
    LlmProviderAuth toCore();

    record None() implements LlmProviderAuthDto {

        @Override
        public LlmProviderAuth toCore() {
            return new LlmProviderAuth.None();
        }
    }

    record ApiKey(
                  @NotBlank String headerName,
                  @NotBlank String apiKey) implements LlmProviderAuthDto {

        @Override
        public LlmProviderAuth toCore() {
            return new LlmProviderAuth.ApiKey(headerName, apiKey);
        }
    }

    record Bearer(@NotBlank String bearer) implements LlmProviderAuthDto {

        @Override
        public LlmProviderAuth toCore() {
            return new LlmProviderAuth.Bearer(bearer);
        }
    }

    record ServiceAccount(@NotBlank String serviceAccountKey) implements LlmProviderAuthDto {

        @Override
        public LlmProviderAuth toCore() {
            return new LlmProviderAuth.ServiceAccount(serviceAccountKey);
        }
    }

    // Copies each credential value into the DTO unchanged, so the header name, key, bearer token
    // or service account key all appear in the result.
    static LlmProviderAuthDto fromCore(LlmProviderAuth auth) {
        return switch (auth) {
            case LlmProviderAuth.None ignored -> new None();
            case LlmProviderAuth.ApiKey apiKey -> new ApiKey(apiKey.headerName(), apiKey.apiKey());
            case LlmProviderAuth.Bearer bearer -> new Bearer(bearer.bearer());
            case LlmProviderAuth.ServiceAccount account -> new ServiceAccount(account.serviceAccountKey());
        };
    }
}
