/*
 * Reads a service-account key text into the three fields needed to use it, or fails with a
 * MalformedException whose message names the problem but never quotes the input. parse checks in a
 * fixed order: readable JSON, an object, type service_account, a non-blank client_email, and a
 * private_key holding the PRIVATE KEY marker. Only the first failing check is reported.
 * namesGoogleTokenEndpoint then tells whether the key points at one of the listed Google token
 * endpoints.
 */
package com.mineza.gamma.module.aim.core.authprofile.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.Set;
import org.jspecify.annotations.Nullable;

/** A Google service-account key file, read just enough to check it can be used. */
public record ServiceAccountKey(String clientEmail, String privateKey, @Nullable String tokenUri) {
    /** The token endpoints Google writes into the key files it issues. */
    public static final Set<String> GOOGLE_TOKEN_URIS = Set.of("https://oauth2.googleapis.com/token", "https://accounts.google.com/o/oauth2/token");

    /**
     * Shared mapper, only used to read trees.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    public static ServiceAccountKey parse(String key) throws MalformedException {
        JsonNode root;
        try {
            root = JSON.readTree(key);
        } catch (Exception e) {
            throw new MalformedException("it is not a JSON document");
        }
        // Arrays, strings and numbers parse as JSON but are rejected here, as is a null root.
        if (root == null || !root.isObject()) {
            throw new MalformedException("it is not a JSON object");
        }
        // A missing type reads as null and fails the comparison, the same as a wrong type.
        if (!"service_account".equals(root.path("type").asText(null))) {
            throw new MalformedException("its type is not service_account");
        }
        // Missing fields read as empty text, so absence and blankness fail the same checks below.
        String clientEmail = root.path("client_email").asText("");
        String privateKey = root.path("private_key").asText("");
        if (clientEmail.isBlank()) {
            throw new MalformedException("it has no client_email");
        }
        // A substring check only: the key material itself is not parsed here.
        if (!privateKey.contains("PRIVATE KEY")) {
            throw new MalformedException("it has no private_key");
        }
        JsonNode tokenUri = root.get("token_uri");
        // An absent or JSON-null token_uri becomes null, and any other value is kept as its text.
        return new ServiceAccountKey(clientEmail, privateKey, tokenUri == null || tokenUri.isNull() ? null : tokenUri.asText());
    }

    /** A key without token_uri uses Google's default endpoint. */
    public boolean namesGoogleTokenEndpoint() {
        // The match is exact, so a variant spelling of a listed endpoint, such as an added
        // trailing slash, does not count.
        return tokenUri == null || GOOGLE_TOKEN_URIS.contains(tokenUri);
    }

    @Override
    public String toString() {
        // The client email stays readable and the private key is masked.
        return "ServiceAccountKey[clientEmail=" + clientEmail + ", privateKey=***]";
    }

    /** The key cannot be read; {@link #problem()} says why without quoting it. */
    public static class MalformedException extends Exception {

        /**
         * Holds the same text as the exception message, for callers that want the reason on its
         * own.
         */
        private final String problem;

        public MalformedException(String problem) {
            super(problem);
            this.problem = problem;
        }

        public String problem() {
            return problem;
        }
    }
}
