package com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security;

import java.util.List;

/** SASL/OAUTHBEARER with a token URL, client id, client secret, scopes and SASL extensions. */
public record OauthbearerMechanism(String type, String tokenUrl, String clientId, String clientSecret, String scopes, List<SaslExtension> saslExtensions)
        implements SaslMechanism {
    /**
     * A missing type becomes OAUTHBEARER, so copies built with a null type keep their tag.
     */
    public OauthbearerMechanism {
        type = type == null ? OAUTHBEARER : type;
    }
}
