/*
 * Stand-in for the taxi dispatch server that the client calls at
 * BASE_SERVER_URL + "/mobilerequests.asmx/<method>": a small JDK HTTP server on a loopback port,
 * loaded from a JSON data file ({"customers": [{"token", "accessKey", "trips": [...]}]}, each trip
 * with every field getTrips returns plus the vehicle's position). Requests are JSON; the values
 * the client URL-encodes are decoded; replies are {"d": ...}. The pushes it would send through the
 * messaging service are queued for the host to take and deliver.
 */
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispatchServer {
    private static final int PREVIEW_COLOR = 0xFFB3D1A0;

    private final JSONArray customers;
    private final List<Map<String, String>> pushes = new ArrayList<>();
    private HttpServer server;

    public DispatchServer(String data) throws JSONException {
        customers = new JSONObject(data).getJSONArray("customers");
    }

    /**
     * Listens on a free loopback port and returns the base URL for BASE_SERVER_URL.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The pushes queued since the last call, oldest first.
     */
    public synchronized List<Map<String, String>> takePushes() {
        List<Map<String, String>> taken = new ArrayList<>(pushes);
        pushes.clear();
        return taken;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        byte[] reply;
        String contentType = "application/json; charset=utf-8";
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (method.equals("getTripMapPreview")) {
                contentType = "image/png";
                reply = mapPreview(request.getInt("width"), request.getInt("height"));
            } else {
                reply = new JSONObject().put("d", answer(method, request)).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException | IllegalArgumentException e) {
            status = 500;
            reply = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private Object answer(String method, JSONObject request) throws JSONException {
        switch (method) {
            case "getRegistrationStatus":
                return getRegistrationStatus(request);
            case "getTrips":
                return getTrips(request);
            case "requestDriverGPSLocation":
                return requestDriverGPSLocation(request);
            case "requestTrip":
                return requestTrip(request);
            default:
                throw new IllegalArgumentException("unknown method " + method);
        }
    }

    /**
     * 1 and a queued CUSTOMERACCESSKEY push for a known token, 0 for an unknown one.
     */
    private int getRegistrationStatus(JSONObject request) throws JSONException {
        JSONObject customer = customer(decoded(request, "notificationToken"), null);
        if (customer == null) {
            return 0;
        }
        Map<String, String> push = new HashMap<>();
        push.put("messageType", "CUSTOMERACCESSKEY");
        push.put("customerAccessKey", customer.getString("accessKey"));
        queue(push);
        return 1;
    }

    /**
     * The customer's trips; -1 when the token and access key name no customer.
     */
    private Object getTrips(JSONObject request) throws JSONException {
        JSONObject customer = customer(decoded(request, "notificationToken"), decoded(request, "customerAccessKey"));
        return customer == null ? -1 : customer.getJSONArray("trips");
    }

    /**
     * 1 and a queued DRIVERGPS push with the vehicle's position when the trip and both keys
     * match, else 0.
     */
    private int requestDriverGPSLocation(JSONObject request) throws JSONException {
        JSONObject customer = customer(null, decoded(request, "customerAccessKey"));
        JSONObject trip = customer == null ? null : trip(customer, request.getLong("tripId"));
        if (trip == null || !trip.optString("externalAccessKey").equals(decoded(request, "externalAccessKey"))) {
            return 0;
        }
        Map<String, String> push = new HashMap<>();
        push.put("messageType", "DRIVERGPS");
        push.put("tripId", trip.getString("tripId"));
        push.put("latitude", trip.getString("vehicleGpsLatitude"));
        push.put("longitude", trip.getString("vehicleGpsLongitude"));
        push.put("accuracy", trip.getString("vehicleGpsAccuracy"));
        push.put("gpsTime", String.valueOf(System.currentTimeMillis()));
        push.put("carNumber", trip.getString("carNumber"));
        queue(push);
        return 1;
    }

    /**
     * Adds a searching trip (status 1) for the customer of the token, creating the customer for
     * a new token. Refused (tripId -1) without a token, with a key that is not the customer's, or
     * without a pick-up address, city and state.
     */
    private JSONObject requestTrip(JSONObject request) throws JSONException {
        String token = decoded(request, "notificationToken");
        String accessKey = decoded(request, "customerAccessKey");
        JSONObject customer = customer(token, null);
        JSONObject reply = new JSONObject().put("tripId", -1);
        boolean complete = !request.optString("pickUpAddress").isEmpty()
                && !request.optString("pickUpCity").isEmpty() && !request.optString("pickUpState").isEmpty();
        if (token.isEmpty() || !complete
                || (customer != null && !accessKey.isEmpty() && !accessKey.equals(customer.getString("accessKey")))) {
            return reply;
        }
        if (customer == null) {
            customer = new JSONObject().put("token", token).put("accessKey", UUID.randomUUID().toString())
                    .put("trips", new JSONArray());
            customers.put(customer);
        }
        JSONObject trip = new JSONObject()
                .put("tripId", nextTripId())
                .put("tripStatusId", 1)
                .put("externalAccessKey", UUID.randomUUID().toString())
                .put("tripSourceId", 2)
                .put("specialFlags", request.optInt("specialFlags"))
                .put("requestedPickUpDateTime", request.optLong("requestedPickUpDateTime", System.currentTimeMillis()));
        for (String text : new String[] { "pickUpAddress", "pickUpCity", "pickUpState", "dropOffAddress",
                "dropOffCity", "dropOffState", "notes", "contactNumber" }) {
            trip.put(text, request.isNull(text) ? JSONObject.NULL : request.getString(text));
        }
        for (String unknown : new String[] { "driverId", "carNumber", "dispatcherFare", "driverFare", "roadTolls",
                "driverTip", "convenienceFee", "fareTotal", "operatorId", "dispatcherId", "dispatchDateTime",
                "scheduledPickUpDateTime", "acceptedDateTime", "arrivalDateTime", "pickUpDateTime", "dropOffDateTime" }) {
            trip.put(unknown, -1);
        }
        for (String position : new String[] { "pickUpLatitude", "pickUpLongitude", "dropOffLatitude", "dropOffLongitude",
                "customerGpsLatitude", "customerGpsLongitude", "vehicleGpsLatitude", "vehicleGpsLongitude",
                "vehicleGpsAccuracy" }) {
            trip.put(position, 0);
        }
        customer.getJSONArray("trips").put(trip);
        return reply.put("tripId", trip.getLong("tripId"))
                .put("externalAccessKey", trip.getString("externalAccessKey"))
                .put("customerAccessKey", customer.getString("accessKey"));
    }

    private static byte[] mapPreview(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, PREVIEW_COLOR);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private synchronized void queue(Map<String, String> push) {
        pushes.add(push);
    }

    private static String decoded(JSONObject request, String name) {
        return URLDecoder.decode(request.optString(name), StandardCharsets.UTF_8);
    }

    /**
     * The customer with this token (any token when null) and access key (any key when null).
     */
    private JSONObject customer(String token, String accessKey) throws JSONException {
        for (int i = 0; i < customers.length(); i++) {
            JSONObject customer = customers.getJSONObject(i);
            if ((token == null || token.equals(customer.getString("token")))
                    && (accessKey == null || accessKey.equals(customer.getString("accessKey")))) {
                return customer;
            }
        }
        return null;
    }

    private static JSONObject trip(JSONObject customer, long tripId) throws JSONException {
        JSONArray trips = customer.getJSONArray("trips");
        for (int i = 0; i < trips.length(); i++) {
            if (trips.getJSONObject(i).getLong("tripId") == tripId) {
                return trips.getJSONObject(i);
            }
        }
        return null;
    }

    private long nextTripId() throws JSONException {
        long max = 0;
        for (int i = 0; i < customers.length(); i++) {
            JSONArray trips = customers.getJSONObject(i).getJSONArray("trips");
            for (int j = 0; j < trips.length(); j++) {
                max = Math.max(max, trips.getJSONObject(j).getLong("tripId"));
            }
        }
        return max + 1;
    }
}
