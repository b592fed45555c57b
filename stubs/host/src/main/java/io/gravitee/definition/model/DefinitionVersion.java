// Stand-in for the host's type: the version of an API definition.
package io.gravitee.definition.model;

public enum DefinitionVersion {
    V1,
    V4;

    /**
     * Returns the constant's name, such as V4, whereas the library's labels are version strings
     * such as 4.0.0; V2 is also missing here.
     */
    public String getLabel() {
        return name();
    }
}
