// Stand-in for the report server (JDK only): takes the reports' form, decrypts each event, prints and keeps it.
// Start it with: java stubs/com/unicom/device/extinfo/report/ReportServer.java PORT
package com.unicom.device.extinfo.report;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ReportServer {

    // the private half of the key pair whose public half is in RSAUtils
    private static final String PRIVATE_KEY = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQCtiOYSllCF+XAvf3/j3VH28B3acFz6U7ckUpDAtFf4Z4zIPeXhSL7+bTT1S+1GzzmP43HRxVHaufQKuVU+rKRAJmaSiz/N74cel7yBAXQjSOxIZ0egagl7EHZZu7ulfDVJdyt9Z/48VPrjpzyh7OAUCaPROvMf8KgXs+mDIObUF+FrDK4hiieO0eVOZpy4mrn/oZb+PfNO3wlNITjdEERFfThtJ2u7kmnHJWLaUU36PVDMZLfjWlsxxE6fFAvO6sWMVSaqmpUmgG1DOE1V+vrl+btF7GExXYYnrCifj3oPbO9DWq02ODDf46+8/TxwVqnVxre8Uu71I4cpDE7qszSpAgMBAAECggEAAm7eUfGlVqGLEQFrwr9ARlLyyjSj2xcoJNRbBvaoWpliFA8pHVXipqjTkqJiROlEJHgzCPbIKWXMzgcv8qljQqp/KuwUpI+okHVebV0eup1rwa6gBpfiAuWV0TeEf6MckKeA9rjJ6+DhpSY7v4X1lNZXQ4hc7wxV4QIy4pWoIt5eb3LCpeC8zHBda7Z4U34Tu61NdqttAqefUAN1cuwdnZxGrcXXsfHJzHWr3EAalTgz/8+t7pPWyQJqe3plUWxKFXoiiHVb9u0hV6ySaDzCCmqpaCbXsUAh0lX+sIeiWv4VpYu/hgej0ssSWTgH+R3mVBIKE4U3/1HjFH8Qcb3JUQKBgQDXTCgY9C91Bz+LcH4pOix3WnYOTROlrJoHE1/G3MyXvuNgc1NZfsoktygMD7dmBL2lu1k+0x+f1XaSYv00aSeXCaUR2DoeO4cd4Ze7VFetAiCOc0DKbpTQaIu1wPFdCSnyY9Q68FRHwdhfqfoqru7BzAKCK+jM11DZ0sNvEM17EQKBgQDOV4im+BqI+ALx9i1BQGYwDCNhar6krKU0ebBSYMgjbPcGYl4gkzka9Zm4Lzidud4xR2RZRBz1sz2u5DCHjxrVs6A7qSOTo4VfLUYkOIvKGQE9CKZE7jmgwYLbjBigJA3ORohXqKTQPGf6W7Dc/SqhG4eAvC1kqBx2+PuLUJ8wGQKBgCltwy2CF3u6iFTJsc03H4VcB+malVRFEWKZLM30gP4WQmS17G0FQ9qqz+76Oz1LXj78/SBkueokxmtG1xh1v6OFvJjhddWJeOecGHl4smJdTWx76xTJEKPF6lRwK0HO2J6G7TjmNCGWwI8wAy6heNob6sOntWVtbWZs8yR1JEUxAoGBAJxvdKTRuJxbGzCCKPEtd8u5iCFVIlAKq/1KvMjXoyRoeieW8DHWLBcqWG5xLoU14ySNMaETqLkGOR+c1MYRUpDt6+8PXm+SK41q76CKVkDUEEJLinL8ASjFTQZSAmF2tBjNFJUQwFM3WMVQOphwP5+BFYweHnQPl/UC8wI+D1IRAoGAEDip8aiUHDK0hEf2WFEaUTX3zpvY+fakkutOJodl5qQ/MH0WiCSrCTAvT1yhaw2ctEwNivtaZOwI+B+xHM2GpNR1iB2k+8HRlTHFgK1JVuxH+eOre6wG/09oxpdxR8DZkJKKX2U5JqR96Nr1Frq4hsEHy4wc8ABZLHvHT64fx30=";

    // each event received: its eventType, a space, then the decrypted event JSON (uid, pushId, appKey)
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer mServer;

    public ReportServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getUrl() {
        return "http://localhost:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        try {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] field = pair.split("=", 2);
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(field.length > 1 ? field[1] : "", StandardCharsets.UTF_8));
            }
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
            byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(form.get("accessKey")));
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            String event = form.get("eventType") + " "
                    + new String(aes.doFinal(Base64.getDecoder().decode(form.get("event"))), StandardCharsets.UTF_8);
            System.out.println("report: " + event);
            events.add(event);
        } catch (Exception e) {
            code = 400;
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("report server at " + new ReportServer(Integer.parseInt(args[0])).getUrl());
    }
}
