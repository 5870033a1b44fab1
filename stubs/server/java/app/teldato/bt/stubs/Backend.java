/*
 * Stand-in of the app's vehicle back end (the *.aspx pages it calls on its many hosts), for tests and
 * local runs: an HTTP server on a free loopback port that chooses the page by its file name (letter case
 * ignored, any host or folder), answers from state kept in memory, seeded from backend.json, and keeps
 * what each call changes. start() points HttpManager at it through the System property teldato.server.
 */
package app.teldato.bt.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves each request under one lock: handle lower-cases the page name and parses the query into
 * Q, which lower-cases names and gives "" for a missing value. The switch in answer then reads or
 * changes the public JSON arrays, which callers can read afterwards along with securityCode. An
 * unknown page gets a 404 with no body, and a JSONException, such as one from a record that lacks
 * a field, becomes "Please try again". Lookups through find ignore an empty value, so an absent
 * username or vehicleid matches nothing. New ids are one above the highest numeric id in their
 * list, and stored times are UTC text. Call stop to free the port and clear teldato.server.
 */
public class Backend implements HttpHandler {
    static final String TRY_AGAIN = "Please try again";
    static final String REFUSED = "0&0&refused";
    static final String[] VEHICLE_FIELDS = {"VehicleID", "UserNick", "PlateNumber", "TypeId", "GVIMEI", "ModelName",
            "ModelYear", "Make", "Color", "VIN", "BtAddress", "Timezone", "staterrelay", "SVR", "InstallationType",
            "overspeed", "autoarm", "vibration"};

    /** The back end's records; vehicles belong to a user by "username", alerts and fobs to a vehicle. */
    public final JSONArray users, vehicles, drivers, fobs, alerts, faults, records, tracks, commands;
    /** Fault code descriptions by code; device names by Bluetooth address. */
    public final JSONObject codes, devices;
    /** The security code that forgetpassword sent last. */
    public volatile String securityCode = "";

    private final JSONObject newVehicle;
    private final HttpServer server;
    private final Random random = new Random();

    private Backend(JSONObject seed) throws IOException, JSONException {
        users = seed.getJSONArray("users");
        vehicles = seed.getJSONArray("vehicles");
        drivers = seed.getJSONArray("drivers");
        fobs = seed.getJSONArray("fobs");
        alerts = seed.getJSONArray("alerts");
        faults = seed.getJSONArray("faults");
        records = seed.getJSONArray("records");
        tracks = new JSONArray();
        commands = new JSONArray();
        codes = seed.getJSONObject("codes");
        devices = new JSONObject();
        newVehicle = seed.getJSONObject("newVehicle");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
    }

    /** Starts a back end with the seed data and points the app's HttpManager at it. */
    public static Backend start() {
        try (InputStream in = Backend.class.getResourceAsStream("/backend.json")) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                text.write(buffer, 0, n);
            Backend backend = new Backend(new JSONObject(text.toString("UTF-8")));
            backend.server.start();
            System.setProperty("teldato.server", "http://127.0.0.1:" + backend.server.getAddress().getPort());
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("teldato.server");
    }

    /** First record whose field holds the (non-empty) value. */
    public JSONObject find(JSONArray list, String field, String value) {
        for (int i = 0; i < list.length() && !value.isEmpty(); i++)
            if (list.optJSONObject(i).optString(field).equals(value))
                return list.optJSONObject(i);
        return null;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        String answer;
        try {
            answer = answer(page, new Q(exchange.getRequestURI().getRawQuery()));
        } catch (JSONException e) {
            answer = TRY_AGAIN;
        }
        byte[] body = answer == null ? new byte[0] : answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String page, Q q) throws JSONException {
        JSONObject user = find(users, "username", q.get("username"));
        JSONObject vehicle = find(vehicles, "VehicleID", q.get("vehicleid"));
        JSONArray out = new JSONArray();
        switch (page) {
            case "loginwithkey.aspx": {
                JSONObject u = find(users, "username", q.get("id"));
                if (u == null || !u.getString("password").equals(q.get("pass")))
                    return REFUSED;
                return u.getString("companyId") + "&" + u.getString("partnerId") + "&success&" + u.getString("adminEmail");
            }
            case "loginbysocialsite.aspx": {
                JSONObject u = find(users, "email", q.get("email"));
                if (u == null)
                    return REFUSED;
                return u.getString("companyId") + "&" + u.getString("partnerId") + "&success&" + u.getString("username");
            }
            case "updateiphonetoken.aspx":
                if (user == null)
                    return TRY_AGAIN;
                user.put("token", q.get("stausflag").equals("1") ? q.get("token") : "");
                return "ok";
            case "forgetpassword.aspx":
                if (user == null)
                    return "User name does not exist";
                securityCode = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
                user.put("securityCode", securityCode);
                System.out.println("Backend: security code for " + q.get("username") + " is " + securityCode);
                return "success";
            case "changepass_forgetpass.aspx":
                if (user == null || user.optString("securityCode").isEmpty()
                        || !user.optString("securityCode").equals(q.get("securitycode")))
                    return "Invalid security code";
                user.put("password", q.get("password")).put("securityCode", "");
                return "Password Updated Successfully";
            case "getpermissionbyusername.aspx":
                return user == null ? TRY_AGAIN : user.getString("permission");
            case "alertlist.aspx": {
                boolean filter = q.get("searchtype").equalsIgnoreCase("Filter");
                Date from = date("yyyy-MM-dd HH:mm", q.get("fromdate")), to = date("yyyy-MM-dd HH:mm", q.get("todate"));
                for (int i = 0; i < alerts.length(); i++) {
                    JSONObject a = alerts.getJSONObject(i);
                    JSONObject v = find(vehicles, "VehicleID", a.getString("VehicleID"));
                    if (v == null || !v.getString("username").equals(q.get("username")))
                        continue;
                    Date time = date("MM/dd/yyyy hh:mm:ss a", a.getString("Time"));
                    if (filter && (!q.get("usernick").isEmpty() && !q.get("usernick").equals(v.getString("UserNick"))
                            || from != null && time.before(from) || to != null && time.after(to)))
                        continue;
                    out.put(pick(a, "Alertreason", "Speed", "Time", "imageurl", "latitude", "longitude", "type")
                            .put("VehicleNickname", v.getString("UserNick"))
                            .put("VehicleRegistration", v.getString("PlateNumber")));
                }
                if (out.length() == 0)
                    out.put(new JSONObject().put("VehicleNickname", "NO data").put("VehicleRegistration", "")
                            .put("Alertreason", "").put("Speed", "0").put("Time", "").put("imageurl", "")
                            .put("latitude", "").put("longitude", "").put("type", ""));
                return out.toString();
            }
            case "getvehiclebyusernamejson.aspx":
            case "getobdvehiclewithsirenbyusernamejason.aspx": {
                boolean siren = page.startsWith("getobd");
                for (JSONObject v : vehiclesOf(q.get("username")))
                    if (!siren)
                        out.put(pick(v, VEHICLE_FIELDS));
                    else if (v.getString("TypeId").equals("33") && v.optBoolean("siren"))
                        out.put(pick(v, VEHICLE_FIELDS).put("Ispanic", v.getString("Ispanic")));
                return out.length() == 0 ? "No Vehicle Found" : out.toString();
            }
            case "panicbutton.aspx":
            case "stoppanic.aspx":
                if (vehicle == null)
                    return TRY_AGAIN;
                vehicle.put("Ispanic", page.equals("panicbutton.aspx") ? "Enable" : "Disable");
                return "success";
            case "getarmdisarmvehicle.aspx":
                for (JSONObject v : vehiclesOf(q.get("username")))
                    out.put(new JSONObject().put("VehicleID", v.getString("VehicleID"))
                            .put("vehicleName", v.getString("UserNick")).put("PlateNumber", v.getString("PlateNumber"))
                            .put("ArmType", v.getString("ArmStatus")).put("ArmDisarm", "" + v.optBoolean("armallowed")));
                return out.length() == 0 ? "No Vehicle Found" : out.toString();
            case "sendarmdisarmcommand.aspx":
                if (vehicle == null)
                    return TRY_AGAIN;
                vehicle.put("ArmStatus", q.get("armdisarm").toUpperCase(Locale.ROOT));
                commands.put(new JSONObject().put("vehicleid", q.get("vehicleid")).put("command", q.get("armdisarm")));
                return "success";
            case "getarmstatus.aspx":
            case "updatearmstatus.aspx": {
                JSONObject v = find(vehicles, "GVIMEI", q.get("serialnumber"));
                if (v == null)
                    return TRY_AGAIN;
                if (page.equals("getarmstatus.aspx"))
                    return v.getString("ArmStatus");
                v.put("ArmStatus", q.get("status"));
                return "SUCCESS";
            }
            case "uploadbtaddress.aspx":
                if (vehicle == null)
                    return TRY_AGAIN;
                vehicle.put("BtAddress", q.get("btaddress"));
                return "OK";
            case "add_updatebtaddress.aspx":
                if (q.get("btaddress").isEmpty())
                    return TRY_AGAIN;
                devices.put(q.get("btaddress"), new JSONObject().put("name", q.get("name")).put("namebyuser", q.get("namebyuser")));
                return "success";
            case "sendsms.aspx":
                if (vehicle == null)
                    return TRY_AGAIN;
                commands.put(new JSONObject().put("vehicleid", q.get("vehicleid")).put("command", q.get("commandname")));
                return "Command Sent Successfully";
            case "getsimnumberbybtaddress.aspx": {
                JSONObject v = find(vehicles, "BtAddress", q.get("btaddress"));
                if (v == null)
                    return TRY_AGAIN;
                commands.put(new JSONObject().put("vehicleid", v.getString("VehicleID")).put("command", q.get("cmd")));
                return "command sent successfully";
            }
            case "getfoblist.aspx":
                for (int i = 0; i < fobs.length(); i++) {
                    JSONObject f = fobs.getJSONObject(i);
                    JSONObject v = find(vehicles, "VehicleID", f.getString("VehicleID"));
                    JSONObject d = find(drivers, "DriverId", f.getString("DriverId"));
                    if (v != null && v.getString("username").equals(q.get("username")))
                        out.put(pick(f, "VehicleID", "DallasKeyId", "SerialNumber", "DallasKeyMode", "DriverId")
                                .put("vehiclename", v.getString("UserNick")).put("PlateNumber", v.getString("PlateNumber"))
                                .put("DriverName", d == null ? "" : d.getString("DriverName")));
                }
                return out.length() == 0 ? "No Vehicle Found" : out.toString();
            case "getdriverbyusername.aspx":
                for (int i = 0; i < drivers.length(); i++)
                    if (drivers.getJSONObject(i).getString("companyId").equals(q.get("companyid")))
                        out.put(pick(drivers.getJSONObject(i), "DriverName", "DriverId"));
                return out.length() == 0 ? "No Vehicle Found" : out.toString();
            case "addfobkey.aspx":
            case "updatefobmode.aspx": {
                boolean add = page.equals("addfobkey.aspx");
                JSONObject fob = add ? new JSONObject() : find(fobs, "DallasKeyId", q.get("fobid"));
                if (add && find(fobs, "SerialNumber", q.get("fob")) != null)
                    return "FOB Key already added";
                if (fob == null || vehicle == null || add && q.get("fob").isEmpty())
                    return TRY_AGAIN;
                String driverId = q.get("drivername");
                if (q.get("isdriverexist").equals("0")) {
                    driverId = nextId(drivers, "DriverId");
                    drivers.put(new JSONObject().put("DriverId", driverId).put("DriverName", q.get("drivername"))
                            .put("companyId", q.get("companyid")));
                } else if (find(drivers, "DriverId", driverId) == null)
                    return TRY_AGAIN;
                if (add)
                    fobs.put(fob.put("DallasKeyId", nextId(fobs, "DallasKeyId")).put("SerialNumber", q.get("fob")));
                fob.put("DallasKeyMode", q.get("mode")).put("DriverId", driverId).put("VehicleID", q.get("vehicleid"));
                return add ? "FOB Key added successfully" : "Record updated successfully";
            }
            case "upload_geterrorcodediscription.aspx":
                for (String code : q.get("code").split("\\|")) {
                    if (code.isEmpty())
                        continue;
                    String description = codes.optString(code.toUpperCase(Locale.ROOT));
                    faults.put(new JSONObject().put("Id", nextId(faults, "Id")).put("Vehicleid", q.get("vehicleid"))
                            .put("serialnumber", q.get("serialnumber")).put("code", code).put("Description", description)
                            .put("Latitide", number(q.get("latitiude"))).put("Longitude", number(q.get("longitude")))
                            .put("speed", (int) number(q.get("speed"))).put("Direction", (int) number(q.get("direction")))
                            .put("FaultCodeDateTime", now()));
                    if (!description.isEmpty())
                        out.put(new JSONObject().put("Code", code).put("Description", description));
                }
                return out.length() == 0 ? "No Discription Found" : out.toString();
            case "getfaultcode.aspx": {
                boolean between = q.get("type").equals("2");
                Date from = date("yyyy-MM-dd HH:mm", q.get("startdate")), to = date("yyyy-MM-dd HH:mm", q.get("enddate"));
                for (int i = 0; i < faults.length(); i++) {
                    JSONObject f = faults.getJSONObject(i);
                    Date time = date("yyyy-MM-dd HH:mm:ss", f.getString("FaultCodeDateTime"));
                    if (!f.getString("Vehicleid").equals(q.get("vehicleid"))
                            || between && (from != null && time.before(from) || to != null && time.after(to)))
                        continue;
                    JSONObject v = vehicle == null ? new JSONObject() : vehicle;
                    out.put(new JSONObject(f.toString()).put("vehiclename", v.optString("UserNick"))
                            .put("platenumber", v.optString("PlateNumber")).put("make", v.optString("Make"))
                            .put("model", v.optString("ModelName")));
                }
                return out.length() == 0 ? "No Data found" : out.toString();
            }
            case "insertobddata.aspx":
                if (q.get("unitid").isEmpty() || q.get("data").isEmpty())
                    return TRY_AGAIN;
                records.put(new JSONObject().put("unitid", q.get("unitid")).put("data", q.get("data"))
                        .put("messagetype", q.get("messagetype")).put("Time", now()));
                return "Data Inserted";
            case "viewobddata.aspx":
                return obdHistory(q.get("serialnumber"));
            case "addtrackingdata.aspx":
                if (q.get("unitid").isEmpty())
                    return TRY_AGAIN;
                tracks.put(new JSONObject().put("unitid", q.get("unitid")).put("Latitude", q.get("latitude"))
                        .put("Longitude", q.get("longitude")).put("speed", q.get("speed"))
                        .put("VehicleDirection", q.get("vehicledirection")).put("location", q.get("location"))
                        .put("Time", now()));
                return "success";
            case "addupdatevehicle.aspx": {
                JSONObject v = vehicle;
                if (q.get("vehicleid").isEmpty()) {
                    if (user == null)
                        return TRY_AGAIN;
                    v = new JSONObject(newVehicle.toString()).put("VehicleID", nextId(vehicles, "VehicleID"))
                            .put("username", q.get("username"));
                    vehicles.put(v);
                } else if (v == null)
                    return TRY_AGAIN;
                v.put("UserNick", q.get("usernick")).put("PlateNumber", q.get("platenumber")).put("Make", q.get("make"))
                        .put("ModelName", q.get("model")).put("ModelYear", q.get("year")).put("Color", q.get("color"))
                        .put("VIN", q.get("vin")).put("GVIMEI", q.get("serialnumber"));
                if (!q.get("serialnumber").isEmpty())
                    v.put("TypeId", "33");
                return "success";
            }
            case "setspeedlimit.aspx":
                if (vehicle == null || q.get("speedlimit").isEmpty())
                    return TRY_AGAIN;
                vehicle.put("overspeed", q.get("speedlimit"));
                return "success";
            default:
                return null;
        }
    }

    /**
     * The unit's vehicle data records (messagetype 9901), newest first, each with the driver figures worked
     * out from the records up to it: ignitions, driving and idling minutes, -, average, highest km/h, highest rpm.
     */
    private String obdHistory(String unit) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        int ignitions = 0, moving = 0;
        double driving = 0, idling = 0, speedSum = 0, topSpeed = 0, topRpm = 0, lastRpm = 0, lastSpeed = 0;
        Date last = null;
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.getJSONObject(i);
            if (!r.getString("unitid").equals(unit) || !r.getString("messagetype").equals("9901"))
                continue;
            String[] data = r.getString("data").split(",");
            double rpm = number(data.length > 1 ? data[1] : ""), speed = number(data.length > 2 ? data[2] : "");
            Date time = date("yyyy-MM-dd HH:mm:ss", r.getString("Time"));
            if (last != null && lastSpeed > 0)
                driving += (time.getTime() - last.getTime()) / 60000.0;
            else if (last != null && lastRpm > 0)
                idling += (time.getTime() - last.getTime()) / 60000.0;
            if (rpm > 0 && lastRpm == 0)
                ignitions++;
            if (speed > 0) {
                moving++;
                speedSum += speed;
            }
            topSpeed = Math.max(topSpeed, speed);
            topRpm = Math.max(topRpm, rpm);
            rows.add(0, new JSONObject().put("Time", r.getString("Time")).put("vehicleodbdata", r.getString("data"))
                    .put("Driverobddata", ignitions + "," + Math.round(driving) + "," + Math.round(idling) + ",0,"
                            + (moving == 0 ? 0 : Math.round(speedSum / moving)) + "," + Math.round(topSpeed) + ","
                            + Math.round(topRpm)));
            last = time;
            lastRpm = rpm;
            lastSpeed = speed;
        }
        if (rows.isEmpty())
            rows.add(new JSONObject().put("Time", "").put("vehicleodbdata", "NO data").put("Driverobddata", ""));
        return new JSONArray(rows).toString();
    }

    private List<JSONObject> vehiclesOf(String username) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < vehicles.length(); i++)
            if (vehicles.getJSONObject(i).getString("username").equals(username))
                list.add(vehicles.getJSONObject(i));
        return list;
    }

    private static JSONObject pick(JSONObject from, String... names) throws JSONException {
        JSONObject to = new JSONObject();
        for (String name : names)
            to.put(name, from.getString(name));
        return to;
    }

    private static String nextId(JSONArray list, String field) {
        int max = 0;
        for (int i = 0; i < list.length(); i++)
            max = Math.max(max, (int) number(list.optJSONObject(i).optString(field)));
        return "" + (max + 1);
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Times are kept in UTC; null when the text is no such time. */
    private static Date date(String format, String text) {
        SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return parser.parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /** The query's values by lower-cased name (names are not case-sensitive); "" for a missing one. */
    private static final class Q {
        final Map<String, String> values = new HashMap<>();

        Q(String raw) {
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                values.put(decode(eq < 0 ? pair : pair.substring(0, eq)).toLowerCase(Locale.ROOT),
                        eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        String get(String name) {
            String value = values.get(name);
            return value == null ? "" : value;
        }
    }
}
