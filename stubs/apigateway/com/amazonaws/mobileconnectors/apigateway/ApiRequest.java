// Stand-in for the API Gateway client SDK's class of the same name, which no registry serves.
package com.amazonaws.mobileconnectors.apigateway;

/** A hand-built request; nothing in this project builds one. */
public class ApiRequest {
}
