// Stand-in for the host's type: a validation that returns the sanitized input with its errors.
package io.gravitee.apim.core.validation;

import java.util.List;
import java.util.Optional;

public interface Validator {
    /** The sanitized value and the errors found. */
    record Result<T>(T value, List<Error> errors) {
        /** The severe errors, or empty when there are none. */
        public Optional<List<Error>> severe() {
            var severe = errors.stream().filter(Error::isSevere).toList();
            return severe.isEmpty() ? Optional.empty() : Optional.of(severe);
        }
    }

    final class Error {

        private final boolean severe;
        private final String message;

        private Error(boolean severe, String message) {
            this.severe = severe;
            this.message = message;
        }

        public static Error severe(String message) {
            return new Error(true, message);
        }

        public boolean isSevere() {
            return severe;
        }

        public String getMessage() {
            return message;
        }
    }
}
