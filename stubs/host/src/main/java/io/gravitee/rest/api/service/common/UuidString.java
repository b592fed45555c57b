// Stand-in for the host's type: makes random or environment-scoped UUID strings.
package io.gravitee.rest.api.service.common;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class UuidString {

    private UuidString() {}

    public static String generateRandom() {
        return UUID.randomUUID().toString();
    }

    public static String generateForEnvironment(String environmentId, String... ids) {
        return UUID.nameUUIDFromBytes((environmentId + String.join("", ids)).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
