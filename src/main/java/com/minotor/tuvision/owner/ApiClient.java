/*
 * Sends a JSON request per call to a fixed HTTPS server and returns the status with the parsed
 * JSON body, and maps failures to Spanish user-facing messages. request stores its connection in a
 * volatile field, so cancel can disconnect it from another thread and make the blocked call throw.
 * Redirects and caches are off, timeouts are short, and response reading is capped. Empty or
 * oversized bodies are raised as InvalidResponse.
 */
package com.minotor.tuvision.owner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiClient {
    /**
     * Error statuses are returned here rather than thrown, so callers must check status
     * themselves.
     */
    static final class Response {
        final int status;
        final JSONObject body;
        Response(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final String SERVER = "https://server.example";
    private volatile HttpsURLConnection active;

    /**
     * SSLException and SocketTimeoutException are subclasses of IOException, so they must be
     * tested before the generic IOException branch or their messages would never be chosen.
     */
    static String errorMessage(Exception exception) {
        if (exception instanceof SSLException) {
            return "No se pudo establecer una conexión segura con Tu Visión. "
                    + "Comprueba la fecha y hora del dispositivo y vuelve a intentarlo.";
        }
        if (exception instanceof SocketTimeoutException) {
            return "Tu Visión tardó demasiado en responder. Vuelve a intentarlo.";
        }
        if (exception instanceof InvalidResponse || exception instanceof JSONException) {
            return "Tu Visión no respondió como se esperaba. Vuelve a intentarlo en unos momentos.";
        }
        if (exception instanceof IOException) {
            return "No se pudo conectar con Tu Visión. Comprueba tu conexión a Internet y vuelve a intentarlo.";
        }
        return "No se pudo completar la solicitud. Vuelve a intentarlo.";
    }

    /**
     * bearerToken must be non-null, and an empty token sends no Authorization header; body must be
     * non-null for any method other than GET.
     */
    Response request(String path, String method, JSONObject body, String bearerToken) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(SERVER + path).openConnection();
        active = connection;
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            // PATCH goes out as POST because HttpURLConnection rejects PATCH as a request method;
            // the method-override header tells the server to treat it as PATCH.
            connection.setRequestMethod(method.equals("PATCH") ? "POST" : method);
            if (method.equals("PATCH")) connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-TuVision-Capabilities", "admin-accounts");
            if (!bearerToken.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            if (!method.equals("GET")) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length mode sends the exact Content-Length and streams the payload instead
                // of buffering it inside the connection.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which may be null when the
            // server sent no body.
            try (InputStream source = status < 400 ? connection.getInputStream()
                    : connection.getErrorStream();
                 ByteArrayOutputStream response = new ByteArrayOutputStream()) {
                if (source != null) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = source.read(buffer)) != -1; ) {
                        // The limit is 4 * 1024 * 1024 = 4,194,304 bytes; going past it raises
                        // InvalidResponse.
                        if (response.size() + read > 4 * 1024 * 1024) throw new InvalidResponse();
                        response.write(buffer, 0, read);
                    }
                }
                // Only a 204 may have an empty body, for example a 500 with no content is treated
                // as an invalid response.
                if (response.size() == 0 && status != 204) {
                    throw new InvalidResponse();
                }
                JSONObject responseBody = response.size() == 0
                        ? new JSONObject()
                        : new JSONObject(new String(response.toByteArray(), StandardCharsets.UTF_8));
                return new Response(status, responseBody);
            }
        } finally {
            connection.disconnect();
            // Clears the field only if it still holds this connection, so a newer request started
            // on another thread stays cancellable.
            if (active == connection) active = null;
        }
    }

    private static final class InvalidResponse extends Exception {}

    /**
     * Disconnecting makes a request blocked on another thread exit with an exception; with no
     * active request this does nothing.
     */
    void cancel() {
        HttpsURLConnection connection = active;
        if (connection != null) connection.disconnect();
    }
}
