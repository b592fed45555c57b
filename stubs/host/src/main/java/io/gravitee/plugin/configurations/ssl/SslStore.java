// Stand-in for the host's type: a key or trust store (JKS/PKCS12 file, or PEM text).
package io.gravitee.plugin.configurations.ssl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SslStore {

    /** JKS, PKCS12 or PEM. */
    private String type;
    private String path;
    private String password;
    /** PEM certificate (chain) text. */
    private String certificate;
    /** PEM private key text (key stores only). */
    private String key;
}
