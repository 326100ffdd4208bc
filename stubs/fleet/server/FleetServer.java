/*
 * Stand-in for the app's fleet server (ApiPaths.applicationBaseUrl and websiteBaseUrl), which
 * can't be had here. It holds its data in memory, seeded from fleet-data.json beside it, and
 * answers every path the app calls from that data and from what earlier calls stored.
 * Run alone: see the README.
 */
package fleet.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Serves the app's JSON calls over HTTP on the loopback address. The constructor loads the seed
 * document, binds the port and starts serving at once, and stop shuts the server down without
 * delay. Each request goes through handle, which URL-decodes the path segments and the form body,
 * lets answer choose a route from the first two segments and take further arguments from the later
 * ones, and sends the result as JSON. An unknown route, an expired share token or a missing trip
 * gives null and so a 404, while any exception, such as a bad number or too few path segments,
 * becomes a 400 whose mesg holds the exception's message. The parsed document, the reset strings
 * and the share links are changed by calls, so answer and tokensOf run under the object's lock.
 */
public class FleetServer {

    private static final String[] STATES = {"moving", "idle", "parked", "disconnected", "unreachable", "battery", "gps_error"};
    /** Local preference keys, as the app sends them, and the settings fields they change. */
    private static final String[][] SETTING_KEYS = {{"pref_overspeeding_limit", "overspeeding_in_km_hr"},
            {"pref_overspeeding_notification", "overspeeding_smartphone_notification"},
            {"pref_geozone_notification", "geozones_smartphone_notification"},
            {"pref_idling_notification", "idling_smartphone_notification"},
            {"pref_safe_mode", "enable_safemode"}, {"pref_disconnect_alert", "disconnected_smartphone"}};
    /** A landmark names the places within this many metres of it. */
    private static final double LANDMARK_METRES = 100;

    private final JSONObject data;
    private final HttpServer server;
    private final Map<String, String> resetStrings = new HashMap<String, String>();
    private final Map<String, Long> shareLinks = new HashMap<String, Long>();
    private final Map<String, String> sharedAssets = new HashMap<String, String>();

    public FleetServer(int port) throws IOException {
        try (InputStream in = FleetServer.class.getResourceAsStream("fleet-data.json")) {
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The push tokens registered for an email. */
    public synchronized List<String> tokensOf(String email) throws JSONException {
        JSONObject user = userByEmail(email);
        List<String> tokens = new ArrayList<String>();
        JSONArray stored = user == null ? new JSONArray() : user.optJSONArray("tokens");
        for (int i = 0; stored != null && i < stored.length(); i++) {
            tokens.add(stored.getString(i));
        }
        return tokens;
    }

    public static void main(String[] args) throws IOException {
        FleetServer fleetServer = new FleetServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Fleet server at " + fleetServer.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        for (int i = 0; i < path.length; i++) {
            path[i] = URLDecoder.decode(path[i], "UTF-8");
        }
        Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        int status = 200;
        String body;
        try {
            synchronized (this) {
                body = answer(path, form);
            }
            if (body == null) {
                status = 404;
                body = "{\"mesg\":\"Not found\"}";
            }
        } catch (Exception e) {
            status = 400;
            body = "{\"mesg\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String[] path, Map<String, String> form) throws Exception {
        String route = path[0] + "/" + (path.length > 1 ? path[1] : "");
        switch (route) {
            case "mobile/login":
                return login(form.get("email"), form.get("password")).toString();
            case "mobile/signup":
                return signUp(form).toString();
            case "mobile/forgot_password":
                return forgotPassword(form.get("email")).toString();
            case "mobile/update_password":
                return updatePassword(form.get("pass_reset_string"), form.get("email"), form.get("password")).toString();
            case "mobile/logout":
                return changeToken(form.get("email"), form.get("regId"), false).toString();
            case "user/register_gcm":
                return changeToken(form.get("email"), form.get("regId"), true).toString();
            case "api/share_asset_location":
                return shareLocation(path[2], Long.parseLong(path[3])).toString();
            case "mobile/realtime":
                return realtime(path[2]).toString();
            case "mobile/get_trips":
                return trips(path[2], day(path[3])).toString();
            case "mobile/get_trip_points":
                JSONObject trip = trip(path[3], day(path[4]), Integer.parseInt(path[2]));
                return trip == null ? null : tripPoints(trip).toString();
            case "mobile/get_feed":
                return feed(path[2], day(path[3]), path[4]).toString();
            case "mobile/save_landmark":
                return add("landmarks", new JSONObject().put("name", form.get("address_name"))
                        .put("latitude", Double.parseDouble(form.get("latitude")))
                        .put("longitude", Double.parseDouble(form.get("longitude")))).toString();
            case "setting/inline_landmark_alert":
                return add("fences", new JSONObject().put("name", form.get("landmark_name"))
                        .put("latitude", Double.parseDouble(form.get("latitude")))
                        .put("longitude", Double.parseDouble(form.get("longitude")))
                        .put("radius", Double.parseDouble(form.get("radius_in_km")))).toString();
            case "mobile/update_setting":
                return updateSetting(path[2], path[3], path[4]).toString();
            case "home/setting":
                return settings(path[3]).toString();
            case "mobile/save_expense":
                return saveExpense(path[2], path[3], path[4], path[5]).toString();
            case "mobile/get_expense":
                return expenses(path[2]).toString();
            default:
                return path[0].equals("track") ? track(path[1]) : null;
        }
    }

    private JSONObject login(String email, String password) throws JSONException {
        JSONObject user = userByEmail(email);
        if (user == null || !user.getString("password").equals(password)) {
            return new JSONObject().put("user_id", "0").put("mesg", "Invalid Email / Password combination");
        }
        JSONArray groupAssets = new JSONArray();
        JSONArray groupIds = user.getJSONArray("groups");
        for (int i = 0; i < groupIds.length(); i++) {
            JSONObject group = find("groups", "group_id", groupIds.getString(i));
            JSONArray assets = new JSONArray();
            JSONArray assetIds = group.getJSONArray("assets");
            for (int j = 0; j < assetIds.length(); j++) {
                JSONObject asset = find("assets", "asset_id", assetIds.getString(j));
                assets.put(new JSONObject().put("asset_id", asset.getString("asset_id"))
                        .put("name", asset.getString("name")).put("device_id", asset.getString("device_id")));
            }
            groupAssets.put(new JSONObject().put("group_id", group.getString("group_id"))
                    .put("group_name", group.getString("group_name")).put("assets", assets));
        }
        return new JSONObject().put("user_id", user.getString("user_id"))
                .put("enterprise_id", data.getString("enterprise_id")).put("group_assets", groupAssets);
    }

    /** A new user gets a group of their own holding the vehicle they signed up with. */
    private JSONObject signUp(Map<String, String> form) throws JSONException {
        String email = form.get("email");
        if (userByEmail(email) != null) {
            return status("fail", "mesg", "This email is already registered");
        }
        int number = data.getJSONArray("users").length() + 1;
        String assetId = "a" + (data.getJSONArray("assets").length() + 1);
        data.getJSONArray("assets").put(new JSONObject().put("asset_id", assetId)
                .put("name", form.get("vehicle_num")).put("device_id", form.get("device_sn"))
                .put("licence", form.get("license_num")).put("two_wire_installation", form.get("two_wire_installation")));
        String groupId = "g" + (data.getJSONArray("groups").length() + 1);
        data.getJSONArray("groups").put(new JSONObject().put("group_id", groupId)
                .put("group_name", "My vehicles").put("assets", new JSONArray().put(assetId)));
        data.getJSONArray("users").put(new JSONObject().put("user_id", "" + (100 + number)).put("email", email)
                .put("password", form.get("password")).put("groups", new JSONArray().put(groupId)));
        return status("success", "mesg", "Thank you for signing up. You can now log in with " + email);
    }

    private JSONObject forgotPassword(String email) throws JSONException {
        if (userByEmail(email) == null) {
            return status("fail", "result", "No account is registered with this email");
        }
        String resetString = UUID.randomUUID().toString();
        resetStrings.put(resetString, email);
        return status("success", "result", resetString);
    }

    /** A reset string is good for one change, sent with the email it was issued for. */
    private JSONObject updatePassword(String resetString, String email, String password) throws JSONException {
        String issuedTo = resetStrings.remove(resetString);
        if (issuedTo == null || !issuedTo.equals(email) || password == null || password.isEmpty()) {
            return status("fail", "result", "This reset link is no longer valid");
        }
        userByEmail(email).put("password", password);
        return status("success", "result", "Password changed");
    }

    private JSONObject changeToken(String email, String token, boolean register) throws JSONException {
        JSONObject user = userByEmail(email);
        if (user == null || token == null || token.isEmpty()) {
            return status("fail", "mesg", "Unknown user or token");
        }
        List<String> tokens = tokensOf(email);
        tokens.remove(token);
        if (register) {
            tokens.add(token);
        }
        user.put("tokens", new JSONArray(tokens));
        return status("success", "mesg", register ? "Token registered" : "Logged out");
    }

    private JSONObject shareLocation(String assetId, long seconds) throws JSONException {
        if (find("assets", "asset_id", assetId) == null) {
            throw new JSONException("Unknown asset " + assetId);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        shareLinks.put(token, System.currentTimeMillis() + seconds * 1000);
        sharedAssets.put(token, assetId);
        return new JSONObject().put("atly", baseUrl() + "/track/" + token);
    }

    /** The shared asset's last position while its link lasts. */
    private String track(String token) throws JSONException {
        Long expiry = shareLinks.get(token);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return null;
        }
        JSONObject asset = find("assets", "asset_id", sharedAssets.get(token));
        return new JSONObject().put("name", asset.getString("name")).put("latitude", asset.getDouble("latitude"))
                .put("longitude", asset.getDouble("longitude")).put("location", asset.getString("location")).toString();
    }

    /** Seven arrays, one for each state in STATES order, of the group's assets that report one. */
    private JSONArray realtime(String groupId) throws JSONException {
        JSONObject group = find("groups", "group_id", groupId);
        JSONArray answer = new JSONArray();
        for (String state : STATES) {
            JSONArray assets = new JSONArray();
            for (int i = 0; group != null && i < group.getJSONArray("assets").length(); i++) {
                JSONObject asset = find("assets", "asset_id", group.getJSONArray("assets").getString(i));
                if (state.equals(asset.optString("state"))) {
                    assets.put(new JSONObject().put("name", asset.getString("name")).put("state", state)
                            .put("latitude", asset.getDouble("latitude")).put("longitude", asset.getDouble("longitude"))
                            .put("speed_in_km_hr", asset.getString("speed_in_km_hr"))
                            .put("datetime_fa", asset.getString("datetime_fa"))
                            .put("location", placeAt(asset.getDouble("latitude"), asset.getDouble("longitude"), asset.getString("location")))
                            .put("last_immobiliser_cmd", asset.isNull("last_immobiliser_cmd") ? JSONObject.NULL : asset.getString("last_immobiliser_cmd")));
                }
            }
            answer.put(assets);
        }
        return answer;
    }

    private JSONObject trips(String assetId, String date) throws JSONException {
        List<JSONObject> trips = tripsOf(assetId, date);
        JSONArray routeInfo = new JSONArray();
        double total = 0;
        for (JSONObject trip : trips) {
            JSONArray points = trip.getJSONArray("points");
            String start = points.getJSONObject(0).getString("t");
            String end = points.getJSONObject(points.length() - 1).getString("t");
            double distance = distanceKm(points);
            total += distance;
            int minutes = minutesOf(end) - minutesOf(start);
            routeInfo.put(new JSONObject().put("route_id", trip.getString("route_id"))
                    .put("start_time", start).put("end_time", end)
                    .put("raw_start_time", date + " " + start + ":00").put("raw_end_time", date + " " + end + ":00")
                    .put("start_point", startPoint(trip)).put("end_point", endPoint(trip))
                    .put("total_idle_time_in_min", "" + sumMinutes(trip.getJSONArray("idling")))
                    .put("total_stoppage_time", "" + sumMinutes(trip.getJSONArray("stoppages")))
                    .put("distance", oneDecimal(distance))
                    .put("time_taken", (minutes / 60) + " hrs " + (minutes % 60) + " mins"));
        }
        JSONObject gist = new JSONObject().put("selected_date_value", oneDecimal(total))
                .put("avg_km", oneDecimal(trips.isEmpty() ? 0 : total / trips.size()));
        return new JSONObject().put("gist", gist).put("route_info", routeInfo);
    }

    private JSONObject tripPoints(JSONObject trip) throws JSONException {
        JSONArray points = trip.getJSONArray("points");
        JSONArray route = new JSONArray();
        for (int i = 0; i < points.length(); i++) {
            route.put(new JSONObject().put("l", points.getJSONObject(i).getDouble("l")).put("o", points.getJSONObject(i).getDouble("o")));
        }
        JSONObject first = points.getJSONObject(0);
        JSONObject last = points.getJSONObject(points.length() - 1);
        boolean roundTrip = metres(first.getDouble("l"), first.getDouble("o"), last.getDouble("l"), last.getDouble("o")) < 200;
        JSONArray fences = new JSONArray();
        for (int i = 0; i < data.getJSONArray("fences").length(); i++) {
            JSONObject fence = data.getJSONArray("fences").getJSONObject(i);
            fences.put(new JSONObject().put("name", fence.getString("name")).put("latitude", fence.getDouble("latitude"))
                    .put("longitude", fence.getDouble("longitude")).put("radius", fence.getDouble("radius")));
        }
        return new JSONObject().put("points", route).put("round_trip", roundTrip ? "1" : "0")
                .put("start_point", startPoint(trip)).put("end_point", endPoint(trip))
                .put("overspeeding", overspeeding(trip)).put("stoppages", events(trip, "stoppages", "Stopped"))
                .put("idling", events(trip, "idling", "Idling")).put("geozone", geozoneEvents(trip)).put("all_fence", fences);
    }

    /** The rows of one kind from every trip of the day, with the trips and their total time. */
    private JSONObject feed(String assetId, String date, String type) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONArray tripList = new JSONArray();
        int totalMinutes = 0;
        List<JSONObject> trips = tripsOf(assetId, date);
        for (int i = 0; i < trips.size(); i++) {
            JSONObject trip = trips.get(i);
            JSONArray events = type.equalsIgnoreCase("geozone") ? geozoneEvents(trip)
                    : type.equalsIgnoreCase("idling") ? events(trip, "idling", "Idling") : events(trip, "stoppages", "Stopped");
            for (int j = 0; j < events.length(); j++) {
                rows.put(events.getJSONObject(j).put("route_id", trip.getString("route_id")));
                totalMinutes += events.getJSONObject(j).optInt("minutes", 0);
            }
            JSONArray points = trip.getJSONArray("points");
            tripList.put(new JSONObject().put("route_id", trip.getString("route_id")).put("route_no", "" + (i + 1))
                    .put("start_time", points.getJSONObject(0).getString("t"))
                    .put("end_time", points.getJSONObject(points.length() - 1).getString("t"))
                    .put("total_stoppage_time", sumMinutes(trip.getJSONArray("stoppages")) + " mins")
                    .put("total_idle_time_fa", sumMinutes(trip.getJSONArray("idling")) + " mins"));
        }
        return new JSONObject().put("data", rows).put("trips", tripList).put("total_duration", totalMinutes + " mins");
    }

    private JSONObject updateSetting(String key, String value, String userId) throws JSONException {
        for (String[] pair : SETTING_KEYS) {
            if (pair[0].equals(key)) {
                userSettings(userId).put(pair[1], value);
                return status("success", "mesg", "Setting saved");
            }
        }
        return status("fail", "mesg", "Unknown setting " + key);
    }

    private JSONObject settings(String userId) throws JSONException {
        JSONObject settings = userSettings(userId);
        JSONObject answer = new JSONObject();
        for (String[] pair : SETTING_KEYS) {
            if (!pair[1].equals("disconnected_smartphone")) {
                answer.put(pair[1], settings.getString(pair[1]));
            }
        }
        return answer.put("disconnected", new JSONObject().put("smartphone", settings.getString("disconnected_smartphone")));
    }

    /** "Today" or a yyyy-MM-dd date; the time of day is when it was saved. */
    private JSONObject saveExpense(String assetId, String date, String type, String amount) throws JSONException {
        Double.parseDouble(amount);
        String time = new SimpleDateFormat("hh:mm:ss", Locale.US).format(new Date());
        data.getJSONArray("expenses").put(new JSONObject().put("asset_id", assetId)
                .put("expense_type", type.toLowerCase(Locale.US)).put("amount", amount).put("datetime", day(date) + " " + time));
        return status("success", "mesg", "Expense saved");
    }

    /** Month objects, newest first, each with its expenses, newest first. */
    private JSONArray expenses(String assetId) throws Exception {
        TreeMap<String, List<JSONObject>> months = new TreeMap<String, List<JSONObject>>();
        JSONArray expenses = data.getJSONArray("expenses");
        for (int i = 0; i < expenses.length(); i++) {
            JSONObject expense = expenses.getJSONObject(i);
            if (expense.getString("asset_id").equals(assetId)) {
                String month = expense.getString("datetime").substring(0, 7);
                if (!months.containsKey(month)) {
                    months.put(month, new ArrayList<JSONObject>());
                }
                months.get(month).add(0, new JSONObject().put("expense_type", expense.getString("expense_type"))
                        .put("amount", expense.getString("amount")).put("datetime", expense.getString("datetime")));
            }
        }
        JSONArray answer = new JSONArray();
        for (String month : months.descendingKeySet()) {
            String title = new SimpleDateFormat("MMMM yyyy", Locale.US).format(new SimpleDateFormat("yyyy-MM", Locale.US).parse(month));
            answer.put(new JSONObject().put("month", title).put("expense", new JSONArray(months.get(month))));
        }
        return answer;
    }

    /** Runs of route points above the user's overspeeding limit, each point with its speed. */
    private JSONArray overspeeding(JSONObject trip) throws JSONException {
        double limit = Double.parseDouble(userSettings(ownerOf(trip.getString("asset_id"))).getString("overspeeding_in_km_hr"));
        JSONArray runs = new JSONArray();
        JSONArray run = null;
        JSONArray points = trip.getJSONArray("points");
        for (int i = 0; i < points.length(); i++) {
            JSONObject point = points.getJSONObject(i);
            if (point.getDouble("s") > limit) {
                if (run == null) {
                    run = new JSONArray();
                    runs.put(run);
                }
                run.put(new JSONObject().put("latitude", point.getDouble("l")).put("longitude", point.getDouble("o"))
                        .put("speed", "" + (int) point.getDouble("s")).put("fa_datetime", point.getString("t"))
                        .put("fa", placeAt(point.getDouble("l"), point.getDouble("o"),
                                String.format(Locale.US, "%.4f, %.4f", point.getDouble("l"), point.getDouble("o")))));
            } else {
                run = null;
            }
        }
        return runs;
    }

    private JSONArray events(JSONObject trip, String kind, String type) throws JSONException {
        JSONArray events = new JSONArray();
        for (int i = 0; i < trip.getJSONArray(kind).length(); i++) {
            JSONObject event = trip.getJSONArray(kind).getJSONObject(i);
            events.put(new JSONObject().put("type", type).put("latitude", event.getDouble("latitude"))
                    .put("longitude", event.getDouble("longitude")).put("time", event.getString("time"))
                    .put("minutes", event.getString("minutes"))
                    .put("place", placeAt(event.getDouble("latitude"), event.getDouble("longitude"), event.getString("place"))));
        }
        return events;
    }

    /** An entry where the route passes from outside a fence to inside it, an exit the other way. */
    private JSONArray geozoneEvents(JSONObject trip) throws JSONException {
        JSONArray events = new JSONArray();
        JSONArray points = trip.getJSONArray("points");
        JSONArray fences = data.getJSONArray("fences");
        for (int i = 1; i < points.length(); i++) {
            JSONObject before = points.getJSONObject(i - 1);
            JSONObject point = points.getJSONObject(i);
            for (int j = 0; j < fences.length(); j++) {
                JSONObject fence = fences.getJSONObject(j);
                boolean wasIn = inside(fence, before);
                boolean isIn = inside(fence, point);
                if (wasIn != isIn) {
                    events.put(new JSONObject().put("type", isIn ? "Geozone entry" : "Geozone exit")
                            .put("elatitude", point.getDouble("l")).put("elongitude", point.getDouble("o"))
                            .put("latitude", fence.getDouble("latitude")).put("longitude", fence.getDouble("longitude"))
                            .put("radius_in_km", fence.getDouble("radius")).put("place", fence.getString("name"))
                            .put("time", point.getString("t")));
                }
            }
        }
        return events;
    }

    private boolean inside(JSONObject fence, JSONObject point) throws JSONException {
        return metres(fence.getDouble("latitude"), fence.getDouble("longitude"), point.getDouble("l"), point.getDouble("o"))
                <= fence.getDouble("radius") * 1000;
    }

    private String startPoint(JSONObject trip) throws JSONException {
        JSONObject first = trip.getJSONArray("points").getJSONObject(0);
        return placeAt(first.getDouble("l"), first.getDouble("o"), trip.getString("start_point"));
    }

    private String endPoint(JSONObject trip) throws JSONException {
        JSONArray points = trip.getJSONArray("points");
        JSONObject last = points.getJSONObject(points.length() - 1);
        return placeAt(last.getDouble("l"), last.getDouble("o"), trip.getString("end_point"));
    }

    /** The name of the nearest saved landmark close enough, else the given address. */
    private String placeAt(double latitude, double longitude, String address) throws JSONException {
        String name = address;
        double nearest = LANDMARK_METRES;
        JSONArray landmarks = data.getJSONArray("landmarks");
        for (int i = 0; i < landmarks.length(); i++) {
            JSONObject landmark = landmarks.getJSONObject(i);
            double distance = metres(latitude, longitude, landmark.getDouble("latitude"), landmark.getDouble("longitude"));
            if (distance <= nearest) {
                nearest = distance;
                name = landmark.getString("name");
            }
        }
        return name;
    }

    /** The asset's trips on the day, in the order they were made. */
    private List<JSONObject> tripsOf(String assetId, String date) throws JSONException {
        List<JSONObject> trips = new ArrayList<JSONObject>();
        JSONArray all = data.getJSONArray("trips");
        for (int i = 0; i < all.length(); i++) {
            JSONObject trip = all.getJSONObject(i);
            if (trip.getString("asset_id").equals(assetId) && trip.getString("date").equals(date)) {
                trips.add(trip);
            }
        }
        trips.sort((a, b) -> a.optJSONArray("points").optJSONObject(0).optString("t")
                .compareTo(b.optJSONArray("points").optJSONObject(0).optString("t")));
        return trips;
    }

    private JSONObject trip(String assetId, String date, int index) throws JSONException {
        List<JSONObject> trips = tripsOf(assetId, date);
        return index >= 0 && index < trips.size() ? trips.get(index) : null;
    }

    private String ownerOf(String assetId) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONArray groups = users.getJSONObject(i).getJSONArray("groups");
            for (int j = 0; j < groups.length(); j++) {
                JSONArray assets = find("groups", "group_id", groups.getString(j)).getJSONArray("assets");
                for (int k = 0; k < assets.length(); k++) {
                    if (assets.getString(k).equals(assetId)) {
                        return users.getJSONObject(i).getString("user_id");
                    }
                }
            }
        }
        return "";
    }

    /** A user's settings, the enterprise's defaults until the user changes one. */
    private JSONObject userSettings(String userId) throws JSONException {
        JSONObject settings = data.getJSONObject("settings");
        if (!settings.has(userId)) {
            settings.put(userId, new JSONObject(settings.getJSONObject("default").toString()));
        }
        return settings.getJSONObject(userId);
    }

    private JSONObject add(String list, JSONObject item) throws JSONException {
        data.getJSONArray(list).put(item);
        return status("success", "mesg", "Saved");
    }

    private JSONObject userByEmail(String email) throws JSONException {
        return email == null ? null : find("users", "email", email);
    }

    private JSONObject find(String list, String key, String value) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString(key).equalsIgnoreCase(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject status(String status, String key, String text) throws JSONException {
        return new JSONObject().put("status", status).put(key, text);
    }

    private static String day(String date) {
        return date.equals("Today") ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) : date;
    }

    private static int sumMinutes(JSONArray events) throws JSONException {
        int minutes = 0;
        for (int i = 0; i < events.length(); i++) {
            minutes += Integer.parseInt(events.getJSONObject(i).getString("minutes"));
        }
        return minutes;
    }

    private static int minutesOf(String time) {
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3, 5));
    }

    private static double distanceKm(JSONArray points) throws JSONException {
        double metres = 0;
        for (int i = 1; i < points.length(); i++) {
            metres += metres(points.getJSONObject(i - 1).getDouble("l"), points.getJSONObject(i - 1).getDouble("o"),
                    points.getJSONObject(i).getDouble("l"), points.getJSONObject(i).getDouble("o"));
        }
        return metres / 1000;
    }

    /** Great-circle distance. */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String oneDecimal(double value) {
        return String.format(Locale.US, "%.1f", value);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
