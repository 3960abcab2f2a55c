package com.privera.helios;

import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Parameter;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;
import com.privera.helios.model.KinesisRecordsResponse;
import com.privera.helios.model.Ledger;

/**
 * Requests built from this interface go to this base URL; the operation path below is appended to
 * it.
 */
@Service(endpoint = "https://analytics-gateway.example/prod")
public interface HeliosClient {
    /**
     * Sends a hand-built request through the same client configuration as the typed operations.
     */
    ApiResponse execute(ApiRequest request);

    /** Record game events
     * @param appId identifies the app that will receive data (required)
     * @param recordGameEvents object containing Events (required)
     * @return KinesisRecordsResponse
     */
    @Operation(path = "/streams/{app-id}/events",
               method = "PUT")
    KinesisRecordsResponse streamsAppIdEventsPut(
         @Parameter(name="app-id", location="path") String appId,
        Ledger recordGameEvents);

}
