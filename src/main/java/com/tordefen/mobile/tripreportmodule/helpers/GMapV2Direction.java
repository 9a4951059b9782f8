package com.tordefen.mobile.tripreportmodule.helpers;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A route between two points, optionally through waypoints, from the directions web service that
 * the car finder's GMapV2Direction asks (its host setting and request), read with the points of
 * each step's polyline.
 */
public class GMapV2Direction {

    private final com.tordefen.mobile.carfindermodule.helpers.GMapV2Direction service = new com.tordefen.mobile.carfindermodule.helpers.GMapV2Direction();

    public Document getDocument(LatLng start, LatLng end, String mode) throws Exception {
        return getDocument(start, end, mode, null);
    }

    /** The call blocks, so it must run off the main thread. */
    public Document getDocument(LatLng start, LatLng end, String mode, ArrayList<String> waypoints) throws Exception {
        return service.getDocFromBytes(service.getDocument(start, end, mode, waypoints));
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
