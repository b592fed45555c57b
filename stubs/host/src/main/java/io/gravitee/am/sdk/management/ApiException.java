// Stand-in for the host's type: an identity server (AM) SDK call answered with a non-2xx status.
package io.gravitee.am.sdk.management;

public class ApiException extends RuntimeException {

    private final int code;
    private final String responseBody;

    public ApiException(int code, String responseBody) {
        super("AM answered HTTP " + code);
        this.code = code;
        this.responseBody = responseBody;
    }

    public int getCode() {
        return code;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
