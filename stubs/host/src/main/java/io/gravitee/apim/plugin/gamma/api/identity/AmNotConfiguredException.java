// Stand-in for the host's type: the organization has no usable AM connection.
package io.gravitee.apim.plugin.gamma.api.identity;

public class AmNotConfiguredException extends RuntimeException {

    public AmNotConfiguredException(String message) {
        super(message);
    }
}
