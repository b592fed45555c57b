// Stand-in for the host's type: the definition of an API, whatever its version.
package io.gravitee.definition.model;

public interface ApiDefinition {}
