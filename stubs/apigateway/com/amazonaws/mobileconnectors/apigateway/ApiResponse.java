// Stand-in for the API Gateway client SDK's class of the same name, which no registry serves.
package com.amazonaws.mobileconnectors.apigateway;

/** The reply to a hand-built request; nothing in this project reads one. */
public class ApiResponse {
}
