package com.mineza.gamma.module.aim.core.shared.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves a host to the addresses it answers with. Lets {@link PublicHostValidator} be given a resolver other than
 * the system one.
 */
@FunctionalInterface
public interface HostResolver {
    /**
     * The resolver backed by the JVM's own name service.
     */
    HostResolver SYSTEM = InetAddress::getAllByName;

    /**
     * @throws java.net.UnknownHostException when the host does not resolve.
     */
    InetAddress[] resolve(String host) throws UnknownHostException;
}
