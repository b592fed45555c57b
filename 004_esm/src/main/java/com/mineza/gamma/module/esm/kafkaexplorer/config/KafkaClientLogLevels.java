package com.mineza.gamma.module.esm.kafkaexplorer.config;

import ch.qos.logback.classic.Level;

import io.gravitee.node.logging.NodeLoggerFactory;

import java.util.List;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caps the level of the noisy Kafka client loggers used by the Kafka explorer. The level falls
 * back to ERROR when the configured value cannot be parsed; only logback loggers are adjusted.
 */
public class KafkaClientLogLevels {

    @Generated
    private static final Logger log = NodeLoggerFactory.getLogger(KafkaClientLogLevels.class);

    static final List<String> NOISY_LOGGERS = List.of("org.apache.kafka.clients.ClientUtils", "org.apache.kafka.clients.NetworkClient");

    public KafkaClientLogLevels(final String clientLogLevel) {
        final Level target = Level.toLevel(clientLogLevel, Level.ERROR);
        for (String name : NOISY_LOGGERS) {
            final Logger logger = LoggerFactory.getLogger(name);
            if (logger instanceof ch.qos.logback.classic.Logger logbackLogger) {
                logbackLogger.setLevel(target);
            }
        }
        log.debug("Kafka explorer: capped kafka client loggers {} at {}", NOISY_LOGGERS, target);
    }
}
