package com.tordefen.mobile.tripreportmodule.helpers;

import android.content.Context;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.github.kevinsawicki.http.HttpsRequest;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Asks the directions web service (XML answer) for a route between two points, optionally through
 * waypoints, and reads the route's points from the answer. The service address is the
 * "DIRECTIONS" entry of the env_prefs settings, else the public one.
 */
public class GMapV2Direction {

    public static final String DEFAULT_HOST = "https://maps.googleapis.com";

    public Document getDocument(LatLng start, LatLng end, String mode) throws Exception {
        return getDocument(start, end, mode, null);
    }

    /**
     * Waypoints are sent as given ("via:lat,lng" or "lat,lng"), joined by '|'. The call blocks, so
     * it must run off the main thread.
     */
    public Document getDocument(LatLng start, LatLng end, String mode, ArrayList<String> waypoints) throws Exception {
        StringBuilder url = new StringBuilder(host()).append("/maps/api/directions/xml?origin=")
                .append(start.latitude).append(',').append(start.longitude)
                .append("&destination=").append(end.latitude).append(',').append(end.longitude)
                .append("&sensor=false&units=metric&mode=").append(mode);
        if (waypoints != null && !waypoints.isEmpty()) {
            url.append("&waypoints=").append(URLEncoder.encode(String.join("|", waypoints), "UTF-8"));
        }
        String key = CobraAppLib.getInstance(null).getMetaData("com.google.android.geo.API_KEY");
        if (key != null) {
            url.append("&key=").append(key);
        }
        HttpsRequest request = HttpsRequest.get(url).connectTimeout(60000).readTimeout(60000);
        if (!request.ok()) {
            throw new Exception("directions request failed: " + request.code());
        }
        byte[] body = request.bytes();
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
    }

    /**
     * The route's points: for each step its start, the points of its polyline and its end.
     */
    public ArrayList<LatLng> getDirection(Document doc) {
        ArrayList<LatLng> points = new ArrayList<>();
        NodeList steps = doc.getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            Element step = (Element) steps.item(i);
            points.add(location(step, "start_location"));
            NodeList polyline = step.getElementsByTagName("polyline");
            if (polyline.getLength() > 0) {
                points.addAll(decodePoly(text((Element) polyline.item(0), "points")));
            }
            points.add(location(step, "end_location"));
        }
        return points;
    }

    private static String host() {
        Context ctx = CobraAppLib.context;
        String host = ctx == null ? null : ctx.getSharedPreferences("env_prefs", Context.MODE_PRIVATE).getString("DIRECTIONS", null);
        return host != null && host.length() > 0 ? host : DEFAULT_HOST;
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    private static LatLng location(Element step, String tag) {
        Element loc = (Element) step.getElementsByTagName(tag).item(0);
        return new LatLng(Double.parseDouble(text(loc, "lat")), Double.parseDouble(text(loc, "lng")));
    }

    /** Decodes an encoded polyline (5-bit chunks of zig-zag deltas, 1e-5 degrees). */
    private static List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            poly.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return poly;
    }
}
