// Stand-in for the API Gateway client SDK's class of the same name, which no registry serves.
// It builds a client that makes each annotated operation's HTTP call for real.
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Parameter;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds clients for interfaces annotated with {@link Service}. The system property
 * {@code helios.endpoint}, when set, takes the place of every service's endpoint.
 */
public class ApiClientFactory {
    private static final Gson GSON = new Gson();

    private String apiKey;

    public ApiClientFactory apiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public <T> T build(Class<T> serviceInterface) {
        // The helios.endpoint system property, which overrides the endpoint from the Service
        // annotation, belongs to this stub only; the SDK's factory does not read it.
        String endpoint = System.getProperty("helios.endpoint", serviceInterface.getAnnotation(Service.class).endpoint());
        String key = apiKey;
        Object client = Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] {serviceInterface},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    if (method.getAnnotation(Operation.class) == null) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    return call(endpoint, key, method, args);
                });
        return serviceInterface.cast(client);
    }

    private static Object call(String endpoint, String key, Method method, Object[] args) {
        Operation operation = method.getAnnotation(Operation.class);
        String path = operation.path();
        Object body = null;
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            Parameter parameter = null;
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof Parameter) {
                    parameter = (Parameter) annotation;
                }
            }
            if (parameter == null) {
                body = args[i];
            } else if ("path".equals(parameter.location())) {
                path = path.replace("{" + parameter.name() + "}",
                        URLEncoder.encode(String.valueOf(args[i]), StandardCharsets.UTF_8).replace("+", "%20"));
            }
        }

        String url = endpoint + path;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(operation.method());
            if (key != null) {
                connection.setRequestProperty("x-api-key", key);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
            String reply = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!ok) {
                throw new ApiClientException(operation.method() + " " + url + ": HTTP " + status + " " + reply, null);
            }
            return GSON.fromJson(reply, method.getGenericReturnType());
        } catch (IOException e) {
            throw new ApiClientException(operation.method() + " " + url + ": " + e, e);
        } catch (JsonParseException e) {
            throw new ApiClientException(operation.method() + " " + url + ": unreadable reply: " + e.getMessage(), e);
        }
    }
}
