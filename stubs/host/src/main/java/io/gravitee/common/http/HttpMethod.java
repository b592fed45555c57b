// Stand-in for the host's type: an HTTP method.
package io.gravitee.common.http;

public enum HttpMethod {
    CONNECT,
    DELETE,
    GET,
    HEAD,
    OPTIONS,
    PATCH,
    POST,
    PUT,
    TRACE,
    OTHER,
}
