/*
 * Stand-in for the place search, forecast and feedback servers (stubs/, see README.md), which
 * can't be reached from these machines. A small HTTP server on this machine (JDK only) that does
 * their work from the cities of cities.tsv:
 * - GET /maps/api/place/autocomplete/json?input=..: the cities whose description starts with the
 *   input, as predictions (description, place_id), else ZERO_RESULTS;
 * - GET /v1/public/yql?q=..: for the coordinates "(lat,lon)" in the query text, the forecast of
 *   the nearest city, the days named from today's date;
 * - POST /feedback with the form fields sender and message: appended to the feedback file.
 * What it can't read gets a 400 answer.
 */
package com.example.allockye.weather.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** One line of cities.tsv. */
    public static class City {
        public final String id;
        public final String description;
        public final double lat;
        public final double lon;
        final String[] mWeather;

        City(String[] fields) {
            id = fields[0];
            description = fields[1];
            lat = Double.parseDouble(fields[2]);
            lon = Double.parseDouble(fields[3]);
            mWeather = fields;
        }

        /** The description's parts: city, then region (when there are three), then country. */
        public String[] parts() {
            return description.split(", ");
        }
    }

    private static final Pattern COORDINATES =
            Pattern.compile("\\(\\s*(-?[0-9.]+)\\s*,\\s*(-?[0-9.]+)\\s*\\)");

    private final HttpServer mServer;
    private final List<City> mCities = cities();
    private final Path mFeedbackFile;

    public static List<City> cities() {
        List<City> cities = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                StubServer.class.getResourceAsStream("/cities.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("#") && !line.trim().isEmpty()) {
                    cities.add(new City(line.split("\t")));
                }
            }
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return cities;
    }

    public static City nearest(List<City> cities, double lat, double lon) {
        City nearest = null;
        double best = Double.MAX_VALUE;
        for (City city : cities) {
            double distance = (city.lat - lat) * (city.lat - lat) + (city.lon - lon) * (city.lon - lon);
            if (distance < best) {
                best = distance;
                nearest = city;
            }
        }
        return nearest;
    }

    /** Listens on the loopback interface; port 0 takes a free port. */
    public StubServer(int port, Path feedbackFile) throws IOException {
        mFeedbackFile = feedbackFile;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/maps/api/place/autocomplete/json", this::autocomplete);
        mServer.createContext("/v1/public/yql", this::forecast);
        mServer.createContext("/feedback", this::feedback);
        mServer.start();
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void autocomplete(HttpExchange exchange) throws IOException {
        // The key parameter that the place search service requires is never read, so requests
        // without a key still get predictions here, where the real service refuses them.
        String input = form(exchange.getRequestURI().getRawQuery()).get("input");
        if (input == null) {
            send(exchange, 400, "{\"status\":\"INVALID_REQUEST\",\"predictions\":[]}");
            return;
        }
        StringBuilder predictions = new StringBuilder();
        for (City city : mCities) {
            // Only a case-insensitive prefix of the whole description matches, so "par" finds
            // "Paris, France" but "France" finds nothing, and matches come in file order; the real
            // service also matches later words and ranks its predictions.
            if (city.description.toLowerCase(Locale.US).startsWith(input.toLowerCase(Locale.US))) {
                predictions.append(predictions.length() == 0 ? "" : ",")
                        .append("{\"description\":").append(quote(city.description))
                        .append(",\"place_id\":").append(quote(city.id)).append('}');
            }
        }
        String status = predictions.length() == 0 ? "ZERO_RESULTS" : "OK";
        send(exchange, 200, "{\"status\":\"" + status + "\",\"predictions\":[" + predictions + "]}");
    }

    private void forecast(HttpExchange exchange) throws IOException {
        String query = form(exchange.getRequestURI().getRawQuery()).get("q");
        // Only the first "(lat,lon)" in q is used and the rest of the query text is ignored, where
        // the real service runs the query itself.
        Matcher matcher = COORDINATES.matcher(query == null ? "" : query);
        if (!matcher.find()) {
            send(exchange, 400, "{\"error\":{\"description\":\"No coordinates in the query\"}}");
            return;
        }
        String[] w = nearest(mCities, Double.parseDouble(matcher.group(1)),
                Double.parseDouble(matcher.group(2))).mWeather;

        StringBuilder days = new StringBuilder();
        LocalDate date = LocalDate.now();
        for (String day : w[12].split(";")) {
            String[] d = day.split("/");
            days.append(days.length() == 0 ? "" : ",")
                    .append("{\"day\":").append(quote(date.getDayOfWeek()
                            .getDisplayName(TextStyle.SHORT, Locale.US)))
                    .append(",\"high\":").append(d[1]).append(",\"low\":").append(d[2])
                    .append(",\"code\":").append(d[0]).append(",\"text\":").append(quote(d[3]))
                    .append('}');
            date = date.plusDays(1);
        }
        String lastBuildDate = ZonedDateTime.now()
                .format(DateTimeFormatter.ofPattern("EEE, dd MMM yyyy hh:mm a", Locale.US));
        send(exchange, 200, "{\"query\":{\"count\":1,\"results\":{\"channel\":{"
                + "\"lastBuildDate\":" + quote(lastBuildDate)
                + ",\"wind\":{\"direction\":" + w[11] + ",\"speed\":" + w[10] + "}"
                + ",\"atmosphere\":{\"humidity\":" + w[7] + ",\"pressure\":" + w[8]
                + ",\"visibility\":" + w[9] + "}"
                + ",\"item\":{\"condition\":{\"code\":" + w[5] + ",\"temp\":" + w[4]
                + ",\"text\":" + quote(w[6]) + "},\"forecast\":[" + days + "]}}}}}");
    }

    private void feedback(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{}");
            return;
        }
        Map<String, String> fields;
        try (InputStream body = exchange.getRequestBody()) {
            fields = form(new String(body.readAllBytes(), StandardCharsets.UTF_8));
        }
        String sender = fields.get("sender");
        String message = fields.get("message");
        if (sender == null || sender.isEmpty() || message == null || message.isEmpty()) {
            send(exchange, 400, "{}");
            return;
        }
        Files.write(mFeedbackFile,
                (sender + "\t" + message.replace("\n", " ") + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        send(exchange, 200, "{}");
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return fields;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
