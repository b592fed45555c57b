package com.mineza.gamma.module.aim.core.shared.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Resolves a host and rejects it when any resolved address is private, loopback, link-local or otherwise
 * non-routable. The checks are made after resolution, because a public hostname can still point at a private range.
 */
public final class PublicHostValidator {

    private PublicHostValidator() {}

    /**
     * Resolves {@code host} through the JVM name service and confirms every address is public.
     *
     * @return the resolved addresses.
     * @throws PublicHostValidationException when the host is blank, unresolvable, or resolves to a non-public address.
     */
    public static InetAddress[] validate(String host) {
        return validate(host, HostResolver.SYSTEM);
    }

    /**
     * Resolves {@code host} through {@code resolver} and confirms every address is public.
     *
     * @return the resolved addresses.
     * @throws PublicHostValidationException when the host is blank, unresolvable, or resolves to a non-public address.
     */
    public static InetAddress[] validate(String host, HostResolver resolver) {
        if (host == null || host.isBlank()) {
            throw new PublicHostValidationException(PublicHostValidationException.Reason.BLANK_HOST, "Host must not be blank");
        }
        InetAddress[] addresses;
        try {
            addresses = resolver.resolve(host);
        } catch (UnknownHostException e) {
            throw new PublicHostValidationException(PublicHostValidationException.Reason.UNRESOLVABLE_HOST, "Host could not be resolved", e);
        }
        // One non-public address rejects the whole host, so a name answering with both public and
        // private addresses is refused.
        for (InetAddress address : addresses) {
            if (isPrivateOrReserved(address)) {
                throw new PublicHostValidationException(
                    PublicHostValidationException.Reason.PRIVATE_HOST,
                    "Host resolves to a private or reserved address"
                );
            }
        }
        // The checked addresses are returned, so a caller can connect to them without a second
        // lookup that might answer differently.
        return addresses;
    }

    private static boolean isPrivateOrReserved(InetAddress address) {
        if (
            address.isLoopbackAddress() ||
            address.isLinkLocalAddress() ||
            address.isSiteLocalAddress() ||
            address.isAnyLocalAddress() ||
            address.isMulticastAddress()
        ) {
            return true;
        }
        byte[] bytes = address.getAddress();
        // Mask 0xfe keeps the top seven bits, so a first byte of 0xfc or 0xfd matches.
        if (bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc) {
            return true; // IPv6 unique-local fc00::/7
        }
        // An IPv6 address embedding an IPv4 one is checked as that IPv4 address.
        if (bytes.length == 16 && isIpv4EmbeddedInIpv6(bytes)) {
            try {
                return isPrivateOrReserved(InetAddress.getByAddress(Arrays.copyOfRange(bytes, 12, 16)));
            } catch (UnknownHostException unreachable) {
                return true; // a failed conversion fails shut
            }
        }
        if (bytes.length == 4) {
            int first = bytes[0] & 0xff;
            int second = bytes[1] & 0xff;
            if (first == 100 && (second & 0xc0) == 64) {
                return true; // CGNAT 100.64.0.0/10
            }
        }
        return false;
    }

    /** The embedded-IPv4 forms: ::a.b.c.d (compatible) and ::ffff:a.b.c.d (mapped). */
    private static boolean isIpv4EmbeddedInIpv6(byte[] bytes) {
        // Both embedded forms start with ten zero bytes.
        for (int i = 0; i < 10; i++) {
            if (bytes[i] != 0) {
                return false;
            }
        }
        boolean mapped = bytes[10] == (byte) 0xff && bytes[11] == (byte) 0xff;
        // The compatible form also matches :: and ::1, but those were already refused above as
        // any-local and loopback.
        boolean compatible = bytes[10] == 0 && bytes[11] == 0;
        return mapped || compatible;
    }
}
