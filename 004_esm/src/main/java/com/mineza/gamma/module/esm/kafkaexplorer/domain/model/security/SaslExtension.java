package com.mineza.gamma.module.esm.kafkaexplorer.domain.model.security;

/** OAUTHBEARER SASL extension entry: a key and its value. */
public record SaslExtension(String extensionKey, String extensionValue) {}
