// Stand-in for the host's type: io.gravitee.arazzo.wasi.ArazzoException (the Arazzo engine's failure).
package io.gravitee.arazzo.wasi;

public class ArazzoException extends RuntimeException {

    private final String key;
    private final String value;

    public ArazzoException(String key, String value) {
        super(key + ": " + value);
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
