// Stand-in for the host's type: the format of a metadata value.
package io.gravitee.rest.api.model;

public enum MetadataFormat {
    STRING,
    NUMERIC,
    BOOLEAN,
    DATE,
    MAIL,
    URL,
}
