// Stand-in for the map API's reverse geocoder (ws/geocoder/v1, it can't be had): the address is computed from the point.
package com.here.chat.stub.server;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Answers ?location=lat,lng in the map API's form {status, message, result: {address, address_component,
 * ad_info}}. A point in one of the places it is given (the last given first) takes that place's nation,
 * province, city, district and street; elsewhere the street names the point itself (hemisphere and degrees)
 * and the rest stays empty. A location that is not two numbers in range is refused.
 */
final class ReverseGeocoder {
    /** nation, province, city, district, street (may be empty) over south, west, north, east. */
    private static final class Place {
        final String[] names;
        final double south, west, north, east;

        Place(String[] names, double south, double west, double north, double east) {
            this.names = names;
            this.south = south;
            this.west = west;
            this.north = north;
            this.east = east;
        }
    }

    private final List<Place> places = new ArrayList<>();

    synchronized void addPlace(String nation, String province, String city, String district, String street,
                               double south, double west, double north, double east) {
        places.add(new Place(new String[]{nation, province, city, district, street}, south, west, north, east));
    }

    /** Lines of tab-separated nation, province, city, district, street, south, west, north, east; # starts a comment. */
    void load(InputStream in) throws IOException {
        BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = lines.readLine()) != null; ) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            addPlace(f[0], f[1], f[2], f[3], f[4], Double.parseDouble(f[5]), Double.parseDouble(f[6]),
                    Double.parseDouble(f[7]), Double.parseDouble(f[8]));
        }
    }

    private synchronized Place placeOf(double lat, double lng) {
        for (int i = places.size() - 1; i >= 0; i--) {
            Place p = places.get(i);
            if (p.south <= lat && lat <= p.north && p.west <= lng && lng <= p.east) return p;
        }
        return null;
    }

    ApiRoutes.Reply reply(String query) {
        double lat;
        double lng;
        try {
            String location = "";
            for (String pair : (query == null ? "" : query).split("&")) {
                if (pair.startsWith("location=")) {
                    location = URLDecoder.decode(pair.substring(9), "UTF-8");
                }
            }
            String[] parts = location.split(",");
            lat = Double.parseDouble(parts[0].trim());
            lng = Double.parseDouble(parts.length == 2 ? parts[1].trim() : "x");
        } catch (NumberFormatException | UnsupportedEncodingException e) {
            lat = Double.NaN;
            lng = Double.NaN;
        }
        JsonObject o = new JsonObject();
        ApiRoutes.Reply reply = new ApiRoutes.Reply();
        if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) {
            o.addProperty("status", 310);
            o.addProperty("message", "location is not lat,lng");
            reply.http = 400;
            reply.json = o;
            return reply;
        }
        Place place = placeOf(lat, lng);
        String[] names = place != null ? place.names : new String[]{"", "", "", "", String.format(Locale.ROOT, "%s%.4f° %s%.4f°",
                lat >= 0 ? "北纬" : "南纬", Math.abs(lat), lng >= 0 ? "东经" : "西经", Math.abs(lng))};
        JsonObject component = new JsonObject();
        String[] keys = {"nation", "province", "city", "district", "street"};
        for (int i = 0; i < keys.length; i++) {
            component.addProperty(keys[i], names[i]);
        }
        component.addProperty("locality", "");
        JsonObject adInfo = new JsonObject();
        adInfo.addProperty("adcode", "");
        JsonObject result = new JsonObject();
        // province, then the city where it differs, the district and the street
        result.addProperty("address", names[1] + (names[2].equals(names[1]) ? "" : names[2]) + names[3] + names[4]);
        result.add("address_component", component);
        result.add("ad_info", adInfo);
        o.addProperty("status", 0);
        o.addProperty("message", "query ok");
        o.add("result", result);
        reply.raw = ApiServer.GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
        reply.rawType = ApiServer.JSON_TYPE;
        return reply;
    }
}
