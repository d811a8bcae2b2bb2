// A stand-in for the maker's cloud service (licence, card processing, subscription and document
// services), which cannot be had here. It serves HTTPS on 127.0.0.1 with the certificate the build
// makes (keystore in the system property stubserver.keystore), and it refuses every licence key and
// every account, answering in the format the SDK's handlers parse.
package com.norrilin.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServiceStub {

    private static final char[] PASSWORD = "changeit".toCharArray();

    /** GetLicenseDetails for a key the service doesn't know: every field the SDK reads, nothing allowed. */
    static final String LICENSE_REFUSED = "{\"ResponseCodeAuthorization\":\"-1\","
            + "\"ResponseMessageAuthorization\":\"Invalid License Key\",\"IsLicenseKeyActivated\":false,"
            + "\"AccountStatus\":false,\"AddressVerification\":false,\"AssureIDAllowed\":false,"
            + "\"BarcodeAllowed\":false,\"DriversLicenseAllowed\":false,\"FacialAllowed\":false,"
            + "\"InsuranceAllowed\":false,\"PassportAllowed\":false,\"BarcodeProcesses\":\"0\","
            + "\"DriversLicenseProcesses\":\"0\",\"InsuranceProcesses\":\"0\",\"PassportProcesses\":\"0\","
            + "\"CompanyName\":\"\",\"CustomerName\":\"\",\"Email\":\"\",\"SoftwareProvider\":\"\","
            + "\"WebResponseCode\":\"1\",\"WebResponseDescription\":\"\"}";

    /** A card-processing reply for a key the service doesn't know, with the codes of every card type. */
    static final String PROCESSING_REFUSED = "{\"ResponseCodeAuthorization\":\"-1\","
            + "\"ResponseMessageAuthorization\":\"Invalid License Key\",\"ResponseCodeAutoDetectState\":\"0\","
            + "\"ResponseCodeProcState\":\"0\",\"ResponseCodeProcMedicalCard\":\"0\","
            + "\"ResponseCodeProcPassport\":\"0\",\"WebResponseCode\":\"1\",\"WebResponseDescription\":\"\"}";

    private final HttpsServer server;

    public CloudServiceStub() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        // the first provider's TLS, as the SDK's clients use (Conscrypt under Robolectric)
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The host the SDK takes as cloudUrl ("https://" + host + "/CSSNService/..."). */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The base URL the SDK takes for the subscription and document services. */
    public String url() {
        return "https://" + host();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        exchange.getRequestBody().readAllBytes(); // the multipart images, barcode or JSON it was sent
        int status = 200;
        String body;
        // The reply depends on the path alone: method, query, headers and the body read above
        // never change it, so every licence key and every account gets the same refusal, where the
        // service would answer a key or account it knows differently.
        if (path.endsWith("/GetLicenseDetails")) {
            body = LICENSE_REFUSED;
        } else if (path.startsWith("/CSSNService/CardProcessor/")) {
            body = PROCESSING_REFUSED;
        } else if (path.equals("/subscriptions")) {
            body = "[]"; // no active subscription for these credentials
        } else if (path.startsWith("/Document")) {
            status = 403;
            body = "{\"Message\":\"No active subscription for these credentials.\"}";
        } else {
            status = 404;
            body = "{\"Message\":\"Not found.\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
