/*
 * Checks credential secrets against the strategy chosen for them, and holds no state. For each
 * strategy, validate first requires the credentials to be the record type that strategy expects.
 * It then checks the fields in a fixed order and stops at the first failure, throwing a
 * ValidationDomainException with a field-specific code. Bearer tokens and API-key header names and
 * values go through CredentialHeaderRules. OAuth2 and Basic fields only get a length ceiling. A
 * service account key is bounded, then parsed, then its token endpoint is checked.
 */
package com.mineza.gamma.module.aim.core.authprofile.domain_service;

import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileCredentials;
import com.mineza.gamma.module.aim.core.authprofile.model.AuthProfileStrategy;
import com.mineza.gamma.module.aim.core.authprofile.model.ServiceAccountKey;

import io.gravitee.apim.core.exception.ValidationDomainException;

/**
 * Checks that a credential's secrets match its strategy: required fields are present, header-bound
 * fields are valid header names and values, and every field stays within a length bound.
 */
public final class AuthProfileCredentialsValidator {

  /** Per-field ceiling. */
  static final int MAX_FIELD_LENGTH = 8 * 1024;

  /** Ceiling for a service account key. */
  static final int MAX_SERVICE_ACCOUNT_KEY_LENGTH = 16 * 1024;

  /**
   * This is a format template in which %s becomes the field label. For example, formatted("Bearer
   * token") reads "Bearer token must be at most 8192 printable ASCII characters...", with 8192
   * taken from MAX_FIELD_LENGTH (8 * 1024).
   */
  private static final String INVALID_HEADER_VALUE =
    "%s must be at most " +
    MAX_FIELD_LENGTH +
    " printable ASCII characters, with no line breaks and no spaces at either end";

  /**
   * Unlike INVALID_HEADER_VALUE, this text has no placeholder and is thrown exactly as written.
   */
  private static final String INVALID_HEADER_NAME =
    "API key headerName must be a valid HTTP header name of at most 256 characters, and cannot be Host, Content-Length or another header that frames the request";

  private AuthProfileCredentialsValidator() {}

  /**
   * Compares String.length(), which counts UTF-16 chars, so a value exactly at max passes: with
   * 8192, a length of 8192 passes and 8193 fails. The caller must rule out null first, and every
   * caller here does so through its required check.
   */
  private static void requireAtMost(String value, int max, String label, String code) {
    if (value.length() > max) throw new ValidationDomainException(label + " must be at most " + max + " characters", code);
  }

  public static void validate(AuthProfileStrategy strategy, AuthProfileCredentials credentials) {
    // Without this check, null would fail the instanceof checks below and be reported as
    // credential.credentials.invalid. Null gets its own "required" code instead.
    if (credentials == null) throw new ValidationDomainException("Credential details are required", "credential.credentials.required");
    switch (strategy) {
      case BEARER -> {
        // The pattern match checks the record type and binds it in one step. A mismatch, such as
        // ApiKey credentials under BEARER, shares the credential.credentials.invalid code with
        // every other strategy.
        if (!(credentials instanceof AuthProfileCredentials.Bearer bearer)) throw new ValidationDomainException(
          "Bearer strategy requires bearer credentials",
          "credential.credentials.invalid"
        );
        // Blank is tested before the header rules, so an empty or all-space token is reported as
        // required rather than invalid.
        if (bearer.token() == null || bearer.token().isBlank()) throw new ValidationDomainException(
          "Bearer token is required",
          "credential.token.required"
        );
        if (!CredentialHeaderRules.isValidValue(bearer.token())) throw new ValidationDomainException(
          INVALID_HEADER_VALUE.formatted("Bearer token"),
          "credential.token.invalid"
        );
      }
      case API_KEY -> {
        if (!(credentials instanceof AuthProfileCredentials.ApiKey apiKey)) throw new ValidationDomainException(
          "API key strategy requires api-key credentials",
          "credential.credentials.invalid"
        );
        if (apiKey.headerName() == null || apiKey.headerName().isBlank()) throw new ValidationDomainException(
          "API key headerName is required",
          "credential.headerName.required"
        );
        // The name is fully validated before the value is looked at, so when both the name and the
        // value are wrong, only the name error is reported.
        if (!CredentialHeaderRules.isValidName(apiKey.headerName())) throw new ValidationDomainException(
          INVALID_HEADER_NAME,
          "credential.headerName.invalid"
        );
        if (apiKey.value() == null || apiKey.value().isBlank()) throw new ValidationDomainException(
          "API key value is required",
          "credential.value.required"
        );
        if (!CredentialHeaderRules.isValidValue(apiKey.value())) throw new ValidationDomainException(
          INVALID_HEADER_VALUE.formatted("API key value"),
          "credential.value.invalid"
        );
      }
      case OAUTH2 -> {
        if (!(credentials instanceof AuthProfileCredentials.OAuth2ClientCredentials oauth)) throw new ValidationDomainException(
          "OAuth2 strategy requires oauth2 credentials",
          "credential.credentials.invalid"
        );
        // All three presence checks run before any length check, so a missing client secret is
        // reported even when the token URL is also too long. Scopes and audience are not checked
        // here.
        if (oauth.tokenUrl() == null || oauth.tokenUrl().isBlank()) throw new ValidationDomainException(
          "OAuth2 token URL is required",
          "credential.tokenUrl.required"
        );
        if (oauth.clientId() == null || oauth.clientId().isBlank()) throw new ValidationDomainException(
          "OAuth2 client ID is required",
          "credential.clientId.required"
        );
        if (oauth.clientSecret() == null || oauth.clientSecret().isBlank()) throw new ValidationDomainException(
          "OAuth2 client secret is required",
          "credential.clientSecret.required"
        );
        // These fields are not header values, so only their length is bounded.
        requireAtMost(oauth.tokenUrl(), MAX_FIELD_LENGTH, "OAuth2 token URL", "credential.tokenUrl.invalid");
        requireAtMost(oauth.clientId(), MAX_FIELD_LENGTH, "OAuth2 client ID", "credential.clientId.invalid");
        requireAtMost(oauth.clientSecret(), MAX_FIELD_LENGTH, "OAuth2 client secret", "credential.clientSecret.invalid");
      }
      case BASIC -> {
        if (!(credentials instanceof AuthProfileCredentials.Basic basic)) throw new ValidationDomainException(
          "Basic strategy requires basic credentials",
          "credential.credentials.invalid"
        );
        // The username is checked before the password, so a request missing both reports only
        // credential.username.required.
        if (basic.username() == null || basic.username().isBlank()) throw new ValidationDomainException(
          "Basic username is required",
          "credential.username.required"
        );
        if (basic.password() == null || basic.password().isBlank()) throw new ValidationDomainException(
          "Basic password is required",
          "credential.password.required"
        );
        // Same as the OAuth2 fields: only the length is bounded.
        requireAtMost(basic.username(), MAX_FIELD_LENGTH, "Basic username", "credential.username.invalid");
        requireAtMost(basic.password(), MAX_FIELD_LENGTH, "Basic password", "credential.password.invalid");
      }
      case SERVICE_ACCOUNT -> {
        if (!(credentials instanceof AuthProfileCredentials.ServiceAccount serviceAccount)) throw new ValidationDomainException(
          "Service account strategy requires service-account credentials",
          "credential.credentials.invalid"
        );
        validateServiceAccountKey(serviceAccount.serviceAccountKey());
      }
    }
  }

  /**
   * The checks run in this order: required, then the 16384-char ceiling, then parsing, then the
   * token endpoint. Length, parse and endpoint failures all share
   * credential.serviceAccountKey.invalid, and only the parse failure appends the parser's problem
   * text.
   */
  private static void validateServiceAccountKey(String key) {
    if (key == null || key.isBlank()) {
      throw new ValidationDomainException("Service account key is required", "credential.serviceAccountKey.required");
    }
    // The length is bounded before the key is parsed.
    requireAtMost(key, MAX_SERVICE_ACCOUNT_KEY_LENGTH, "Service account key", "credential.serviceAccountKey.invalid");
    // Declared outside the try and assigned only inside it. This works because the catch always
    // throws, so parsed is definitely assigned when the endpoint check runs.
    final ServiceAccountKey parsed;
    try {
      parsed = ServiceAccountKey.parse(key);
    } catch (ServiceAccountKey.MalformedException e) {
      throw new ValidationDomainException("Service account key cannot be used: " + e.problem(), "credential.serviceAccountKey.invalid");
    }
    // A key that parses cleanly is still refused when its token_uri names another endpoint.
    if (!parsed.namesGoogleTokenEndpoint()) {
      throw new ValidationDomainException(
        "Service account key names a token_uri that is not Google's token endpoint. Use the key file exactly as Google issued it.",
        "credential.serviceAccountKey.invalid"
      );
    }
  }
}
