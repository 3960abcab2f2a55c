// Stand-in for the API Gateway client SDK's class of the same name, which no registry serves.
package com.amazonaws.mobileconnectors.apigateway;

/** A call that did not get a usable reply: the server could not be reached, refused it, or answered what can't be read. */
public class ApiClientException extends RuntimeException {
    private final String errorMessage;

    public ApiClientException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
