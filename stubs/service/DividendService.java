/*
 * Stand-in for the dividend service at https://sampleapp.example:8443/Service/Service, which
 * can't be had here. It answers the commands the app sends (login, getUserSettings,
 * getWidgetData), each computed from a JSON file of accounts: stubs/accounts.json, or the file a
 * run gives to start(). It serves TLS on 127.0.0.1:8443 with the certificate the build makes
 * (target/tls.p12); the build's hosts file points the host name here.
 */
package service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class DividendService {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final File accounts;
    private final Map<String, String> emailByToken = new ConcurrentHashMap<>();

    private DividendService(File accounts) { this.accounts = accounts; }

    /** Serves the accounts of the given file until the returned server is stopped. */
    public static HttpsServer start(File accounts) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/tls.p12")) { keys.load(in, PASSWORD); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/Service/Service", new DividendService(accounts)::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) form.put(URLDecoder.decode(field[0], UTF_8), URLDecoder.decode(field[1], UTF_8));
        }
        JsonObject answer = new JsonObject();
        try {
            answer.add("result", answer(form));
        } catch (Exception e) {
            answer = new JsonObject();
            answer.addProperty("error", e.getMessage());
        }
        byte[] body = answer.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private JsonElement answer(Map<String, String> form) throws IOException {
        switch (form.getOrDefault("command", "")) {
            case "login": {
                JsonObject account = account(form.get("email"));
                if (account == null || !account.get("password").getAsString().equals(form.get("password")))
                    return new JsonPrimitive(false);
                String token = UUID.randomUUID().toString();
                emailByToken.put(token, form.get("email"));
                return new JsonPrimitive(token);
            }
            case "getUserSettings": {
                JsonObject account = account(emailByToken.get(form.get("token")));
                if (account == null) throw new IllegalArgumentException("Unknown token: please log in again");
                return new JsonPrimitive(account.get("settings").toString());
            }
            case "getWidgetData": {
                JsonObject account = account(form.get("email"));
                if (account == null) throw new IllegalArgumentException("Unknown account: please log in again");
                return widgetData(account.getAsJsonArray("holdings"), LocalDate.parse(form.get("clientTime")));
            }
            default:
                throw new IllegalArgumentException("Unknown command");
        }
    }

    private JsonObject account(String email) throws IOException {
        try (Reader reader = new FileReader(accounts, UTF_8)) {
            for (JsonElement account : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("accounts"))
                if (account.getAsJsonObject().get("email").getAsString().equals(email)) return account.getAsJsonObject();
        }
        return null;
    }

    /**
     * The next payment day on or after today with the total paid on it, this month's totals paid
     * before today and still to come, and a row for each of this month's payers with the change
     * against the previous dividend.
     */
    private static JsonObject widgetData(JsonArray holdings, LocalDate today) {
        TreeMap<LocalDate, Double> upcoming = new TreeMap<>();
        double received = 0, remain = 0;
        JsonArray payers = new JsonArray();
        for (JsonElement element : holdings) {
            JsonObject holding = element.getAsJsonObject();
            double dividend = holding.get("dividend").getAsDouble();
            double amount = holding.get("shares").getAsDouble() * dividend;
            int day = holding.get("day").getAsInt();
            LocalDate next = null;
            for (JsonElement monthElement : holding.getAsJsonArray("months")) {
                int month = monthElement.getAsInt();
                LocalDate pay = payDay(YearMonth.of(today.getYear(), month), day);
                boolean paid = pay.isBefore(today);
                if (paid) pay = payDay(YearMonth.of(today.getYear() + 1, month), day);
                if (next == null || pay.isBefore(next)) next = pay;
                if (month != today.getMonthValue()) continue;
                if (paid) received += amount;
                else remain += amount;
                String row = String.format(Locale.US, "%s !%.2f", holding.get("ticker").getAsString(), amount);
                double previous = holding.has("previousDividend") ? holding.get("previousDividend").getAsDouble() : 0;
                if (previous > 0) row += String.format(Locale.US, " (%+.1f%%)", (dividend / previous - 1) * 100);
                payers.add(row);
            }
            if (next != null) upcoming.merge(next, amount, Double::sum);
        }
        JsonObject data = new JsonObject();
        data.addProperty("nextDivAmount", upcoming.isEmpty() ? 0 : cents(upcoming.firstEntry().getValue()));
        data.addProperty("nextDivDays", upcoming.isEmpty() ? 0 : ChronoUnit.DAYS.between(today, upcoming.firstKey()));
        data.add("payers", payers);
        data.addProperty("monthReceived", cents(received));
        data.addProperty("monthRemain", cents(remain));
        return data;
    }

    private static LocalDate payDay(YearMonth month, int day) {
        return month.atDay(Math.min(day, month.lengthOfMonth()));
    }

    private static double cents(double amount) {
        return Math.round(amount * 100) / 100.0;
    }
}
