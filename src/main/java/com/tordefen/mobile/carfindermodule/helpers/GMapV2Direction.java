package com.tordefen.mobile.carfindermodule.helpers;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.shared.logger.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Asks the directions web service for a route (its XML answer) and reads it: the route's points,
 * its steps (instruction text and start location), its distance in metres and duration in seconds.
 * The service's host is the "DIRECTIONS" entry of the env_prefs settings (where the environment
 * picker stores the back-end addresses), else the public one.
 */
public class GMapV2Direction implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The env_prefs key of the directions service's host. */
    public static final String DIRECTIONS_PREF = "DIRECTIONS";
    public static final String DEFAULT_HOST = "https://maps.googleapis.com";

    public GMapV2Direction() {
    }

    /** The directions service's host: the DIRECTIONS setting of env_prefs, else the public one. */
    private static String host() {
        // the server library's context, where the back-end addresses are read from env_prefs too
        Context ctx = CobraServerLibrary.getInstance().ctx;
        String host = ctx == null ? null : ctx.getSharedPreferences("env_prefs", Context.MODE_PRIVATE).getString(DIRECTIONS_PREF, null);
        return host != null && host.length() > 0 ? host : DEFAULT_HOST;
    }

    /**
     * The directions document from start to end for the mode ("driving" or "walking"), as the
     * service sent it. Throws when the service can't be reached or answers with an error.
     */
    public byte[] getDocument(LatLng start, LatLng end, String mode) throws IOException {
        return getDocument(start, end, mode, null);
    }

    /** The same through waypoints, sent as given ("via:lat,lng" or "lat,lng") and joined by '|' (the trip report's routes). */
    public byte[] getDocument(LatLng start, LatLng end, String mode, List<String> waypoints) throws IOException {
        String url = host() + "/maps/api/directions/xml?origin=" + start.latitude + "," + start.longitude
                + "&destination=" + end.latitude + "," + end.longitude
                + "&sensor=false&units=metric&mode=" + mode + "&language=" + Locale.getDefault().getLanguage();
        if (waypoints != null && !waypoints.isEmpty())
            url += "&waypoints=" + URLEncoder.encode(String.join("|", waypoints), "UTF-8");
        Logger.debug("Directions request: " + url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Directions service answered " + conn.getResponseCode());
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0)
                    out.write(buf, 0, n);
                return out.toByteArray();
            }
        } finally {
            conn.disconnect();
        }
    }

    /** The parsed document, or null when the bytes are no XML document. */
    public Document getDocFromBytes(byte[] bytes) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            Logger.error("Unable to read the directions document", e);
            return null;
        }
    }

    /** The route's points: the start of each step, then the end of the last one. */
    public ArrayList<LatLng> getDirection(Document doc) {
        ArrayList<LatLng> points = new ArrayList<>();
        NodeList steps = doc.getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            Element step = (Element) steps.item(i);
            points.add(location(child(step, "start_location")));
            if (i == steps.getLength() - 1)
                points.add(location(child(step, "end_location")));
        }
        return points;
    }

    public int getStepCount(Document doc) {
        return doc.getElementsByTagName("step").getLength();
    }

    /** The instruction of the step (HTML, as the service writes it). */
    public String getDirectionStep(Document doc, int step) {
        Element s = (Element) doc.getElementsByTagName("step").item(step);
        return s == null ? null : text(child(s, "html_instructions"));
    }

    /** Where the step starts. */
    public LatLng getStepLocation(Document doc, int step) {
        Element s = (Element) doc.getElementsByTagName("step").item(step);
        return location(child(s, "start_location"));
    }

    /** The whole route's distance in metres: the sum of its legs. */
    public int getDistanceValue(Document doc) {
        return sumOfLegs(doc, "distance");
    }

    /** The whole route's duration in seconds: the sum of its legs. */
    public int getDurationValue(Document doc) {
        return sumOfLegs(doc, "duration");
    }

    /** The first leg's duration as the service words it, e.g. "12 mins" (the whole route's when it has no stops). */
    public String getDurationText(Document doc) {
        return text(child(child(leg(doc), "duration"), "text"));
    }


    private static Element leg(Document doc) {
        return (Element) doc.getElementsByTagName("leg").item(0);
    }

    /** The legs' values of the element (as the first leg alone did, it throws when there is none). */
    private static int sumOfLegs(Document doc, String name) {
        NodeList legs = doc.getElementsByTagName("leg");
        int sum = 0, i = 0;
        do
            sum += Integer.parseInt(text(child(child((Element) legs.item(i), name), "value")));
        while (++i < legs.getLength());
        return sum;
    }

    /** The first child element of parent with the name (direct children only), or null. */
    private static Element child(Element parent, String name) {
        if (parent == null)
            return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName()))
                return (Element) n;
        }
        return null;
    }

    private static String text(Element e) {
        return e == null ? null : e.getTextContent().trim();
    }

    private static LatLng location(Element e) {
        return new LatLng(Double.parseDouble(text(child(e, "lat"))), Double.parseDouble(text(child(e, "lng"))));
    }
}
