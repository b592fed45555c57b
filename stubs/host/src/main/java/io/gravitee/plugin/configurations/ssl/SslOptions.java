// Stand-in for the host's type: TLS settings (trust, hostname check, key store, trust store).
package io.gravitee.plugin.configurations.ssl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SslOptions {

    private boolean trustAll;
    private boolean hostnameVerifier = true;
    private SslStore keyStore;
    private SslStore trustStore;
}
