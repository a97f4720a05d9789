// Stand-in for the map API's reverse geocoder (ws/geocoder/v1, it can't be had): the address is computed from the point.
package com.here.chat.stub.server;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Answers ?location=lat,lng in the map API's form {status, message, result: {address, address_component,
 * ad_info}}. With no gazetteer at hand, the street names the point itself (hemisphere and degrees) and the
 * nation, province, city and district stay empty; a location that is not two numbers in range is refused.
 */
final class ReverseGeocoder {
    private ReverseGeocoder() {}

    static ApiRoutes.Reply reply(String query) {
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
        String street = String.format(Locale.ROOT, "%s%.4f° %s%.4f°",
                lat >= 0 ? "北纬" : "南纬", Math.abs(lat), lng >= 0 ? "东经" : "西经", Math.abs(lng));
        JsonObject component = new JsonObject();
        for (String key : new String[]{"nation", "province", "city", "district", "locality"}) {
            component.addProperty(key, "");
        }
        component.addProperty("street", street);
        JsonObject adInfo = new JsonObject();
        adInfo.addProperty("adcode", "");
        JsonObject result = new JsonObject();
        result.addProperty("address", street);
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
