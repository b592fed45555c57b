/*
 * Checks how KafkaClusterDomainServiceImpl.clientProperties turns a connection's
 * ConnectionSecurity into Kafka client Properties. It covers the security protocol, the SASL
 * mechanism and JAAS line, the static token callback handler, the SSL engine and hostname
 * checking, and the refusal of a mechanism it does not handle. Every case goes through the
 * properties helper with the same fixed bootstrap address, so only the security block varies
 * between assertions.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.infra.domain_service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mineza.gamma.module.esm.kafkaexplorer.domain.exception.KafkaExplorerException;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.ResolvedKafkaConnection;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.ConnectionSecurity;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.OauthbearerTokenMechanism;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.PlainMechanism;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.SaslSettings;
import com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security.UnsupportedMechanism;

import io.gravitee.definition.model.cluster.SecurityProtocol;
import io.gravitee.plugin.configurations.ssl.SslOptions;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The Kafka client settings a connection's security block turns into. */
class KafkaClientSecurityTest {

    private final KafkaClusterDomainServiceImpl kafka = new KafkaClusterDomainServiceImpl(5, 2);

    @Test
    void sasl_credentials_become_a_quoted_jaas_entry_and_a_static_token_uses_its_own_handler() {
        // The password holds a double quote so the test can check that it is escaped with a
        // backslash inside the quoted JAAS value rather than ending the value early.
        Properties plain = properties(new ConnectionSecurity(SecurityProtocol.SASL_SSL, new SaslSettings(new PlainMechanism("alice", "pa\"ss")), null));
        assertThat(plain.getProperty("security.protocol")).isEqualTo("SASL_SSL");
        assertThat(plain.getProperty("sasl.mechanism")).isEqualTo("PLAIN");
        // Using endsWith pins the login module's class name and the credential part, but not the
        // package in front of the module name.
        assertThat(plain.getProperty("sasl.jaas.config")).endsWith("PlainLoginModule required username=\"alice\" password=\"pa\\\"ss\";");

        Properties token = properties(new ConnectionSecurity(SecurityProtocol.SASL_SSL, new SaslSettings(new OauthbearerTokenMechanism("abc")), null));
        assertThat(token.getProperty("sasl.mechanism")).isEqualTo("OAUTHBEARER");
        // A fixed token is handed to the client through this dedicated callback handler class,
        // while the JAAS line still carries the token value itself.
        assertThat(token.getProperty("sasl.login.callback.handler.class")).isEqualTo(StaticOAuthBearerTokenCallbackHandler.class.getName());
        assertThat(token.getProperty("sasl.jaas.config")).contains("token=\"abc\"");
    }

    @Test
    void trust_all_ssl_uses_the_lenient_engine_and_an_unsupported_mechanism_is_refused() {
        SslOptions ssl = new SslOptions();
        ssl.setTrustAll(true);
        ssl.setHostnameVerifier(false);
        Properties properties = properties(new ConnectionSecurity(SecurityProtocol.SSL, null, ssl));
        // This uses get rather than getProperty because the engine factory is stored as a Class
        // object, and Properties.getProperty returns null for values that are not strings.
        assertThat(properties.get("ssl.engine.factory.class")).isEqualTo(TrustAllSslEngineFactory.class);
        // An empty endpoint identification algorithm is how the Kafka client turns off hostname
        // verification, which matches setHostnameVerifier(false) above.
        assertThat(properties.getProperty("ssl.endpoint.identification.algorithm")).isEmpty();

        var unsupported = new ConnectionSecurity(SecurityProtocol.SASL_SSL, new SaslSettings(new UnsupportedMechanism("GSSAPI")), null);
        // A mechanism the service does not handle must fail with KafkaExplorerException naming it,
        // rather than being passed through to the client.
        assertThatThrownBy(() -> properties(unsupported)).isInstanceOf(KafkaExplorerException.class).hasMessageContaining("GSSAPI");
    }

    private Properties properties(ConnectionSecurity security) {
        return kafka.clientProperties(new ResolvedKafkaConnection("localhost:9092", security));
    }
}
