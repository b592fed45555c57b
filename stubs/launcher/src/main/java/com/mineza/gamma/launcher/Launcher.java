// The start: runs the host server stand-in with every module found on the class path.
package com.mineza.gamma.launcher;

import io.gravitee.apim.host.HostServer;
import io.gravitee.apim.host.HostSettings;

public final class Launcher {

    private Launcher() {}

    public static void main(String[] args) throws InterruptedException {
        HostServer server = HostServer.start(HostSettings.fromEnvironment());
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        System.out.println("Host server listening on " + server.baseUrl());
        Thread.currentThread().join();
    }
}
