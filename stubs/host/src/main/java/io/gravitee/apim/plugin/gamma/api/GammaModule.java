// Stand-in for the host's type: the contract a module offers the host server.
package io.gravitee.apim.plugin.gamma.api;

public interface GammaModule {
    Class<?> restResource();
}
