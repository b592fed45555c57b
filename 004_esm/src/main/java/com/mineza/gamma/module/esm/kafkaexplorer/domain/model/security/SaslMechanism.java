/*
 * Sealed root of the SASL mechanism variants, chosen in JSON by the type property. Because that
 * property is existing and visible, Jackson both picks the subtype from it and passes it to the
 * constructor, so records keep the name they were sent. A missing or unknown type deserializes as
 * UnsupportedMechanism instead of failing.
 */
package com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The client authentication of a connection, polymorphic on the {@code type} property carrying the mechanism name.
 * Unknown types deserialize as {@link UnsupportedMechanism}.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "type",
    visible = true,
    defaultImpl = UnsupportedMechanism.class
)
@JsonSubTypes({
    // ScramMechanism takes both SCRAM names, and its type field records which one was sent.
    @JsonSubTypes.Type(value = NoneMechanism.class, name = SaslMechanism.NONE),
    @JsonSubTypes.Type(value = PlainMechanism.class, name = SaslMechanism.PLAIN),
    @JsonSubTypes.Type(value = ScramMechanism.class, names = { SaslMechanism.SCRAM_SHA_256, SaslMechanism.SCRAM_SHA_512 }),
    @JsonSubTypes.Type(value = OauthbearerMechanism.class, name = SaslMechanism.OAUTHBEARER),
    @JsonSubTypes.Type(value = OauthbearerTokenMechanism.class, name = SaslMechanism.OAUTHBEARER_TOKEN)
})
@JsonIgnoreProperties(ignoreUnknown = true)
public sealed interface SaslMechanism
    permits NoneMechanism, PlainMechanism, ScramMechanism, OauthbearerMechanism, OauthbearerTokenMechanism, UnsupportedMechanism {
    // These names serve as JSON type ids and as case labels in ConnectionSecurity.from, matched
    // case-sensitively.
    String NONE = "NONE";
    String PLAIN = "PLAIN";
    String SCRAM_SHA_256 = "SCRAM-SHA-256";
    String SCRAM_SHA_512 = "SCRAM-SHA-512";
    String OAUTHBEARER = "OAUTHBEARER";
    String OAUTHBEARER_TOKEN = "OAUTHBEARER_TOKEN";

    String type();
}
