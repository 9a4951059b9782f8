package com.tordefen.mobile.carfindermodule.helpers;

import com.tordefen.mobile.cobraserverlibrary.models.LatLng;

import org.w3c.dom.Document;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A route found by GMapV2Direction: the directions document as the service sent it, the helper
 * that reads it, and the route's points. All of it is Serializable, so CarFinderActivity keeps the
 * route in its saved instance state; the parsed document is made again from the bytes when needed.
 */
public class DirectionResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The directions document, as the service sent it. */
    public byte[] doc;
    /** Reads the document: steps, distance, duration. */
    public GMapV2Direction md;
    /** The route from the start to the end, in order. */
    public ArrayList<LatLng> directionPoints;

    private transient Document parsed;

    public DirectionResult(byte[] doc, GMapV2Direction md, ArrayList<com.google.android.gms.maps.model.LatLng> points) {
        this.doc = doc;
        this.md = md;
        this.directionPoints = new ArrayList<>();
        if (points != null) {
            for (com.google.android.gms.maps.model.LatLng p : points)
                directionPoints.add(new LatLng(p.latitude, p.longitude));
        }
    }

    /** The document parsed from doc (once), or null when there is none or it can't be read. */
    public Document getDoc() {
        if (parsed == null && doc != null && md != null)
            parsed = md.getDocFromBytes(doc);
        return parsed;
    }
}
