package com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The SASL settings of a connection: its mechanism. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SaslSettings(SaslMechanism mechanism) {}
