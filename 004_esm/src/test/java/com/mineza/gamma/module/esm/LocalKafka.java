/*
 * The main method builds a cluster whose single node is both broker and controller, then formats,
 * starts and waits on it. It registers a shutdown hook that closes the cluster and blocks the main
 * thread, so the shutdown hook is the only way it ends.
 */
package com.mineza.gamma.module.esm;

import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;

/**
 * Starts Kafka's own single-node KRaft broker on 127.0.0.1 for trying the Kafka explorer by hand, prints its
 * bootstrap servers and runs until stopped (Ctrl-C).
 */
public final class LocalKafka {

    private LocalKafka() {}

    public static void main(String[] args) throws Exception {
        // Kafka's default replication factor for the consumer offsets topic is 3, which one broker
        // cannot meet. Without these two settings, consumer group offset commits would fail.
        KafkaClusterTestKit kafka = new KafkaClusterTestKit.Builder(
            new TestKitNodes.Builder().setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build()
        )
            .setConfigProp("offsets.topic.replication.factor", "1")
            .setConfigProp("offsets.topic.num.partitions", "1")
            .build();
        // Formatting writes the KRaft metadata storage and has to happen before startup.
        kafka.format();
        kafka.startup();
        // Waiting here means the printed bootstrap address already accepts connections.
        kafka.waitForReadyBrokers();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                kafka.close();
            } catch (Exception e) {
                Thread.currentThread().interrupt();
            }
        }));
        System.out.println("Kafka bootstrap servers: " + kafka.bootstrapServers());
        // A thread joining itself never returns. Ctrl-C ends the JVM and runs the hook instead.
        Thread.currentThread().join();
    }
}
