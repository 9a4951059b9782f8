package com.tordefen.mobile.tripreportmodule.helpers;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * A route answer of the directions service: the document it came in, the helper that read it and
 * the points of the route in order.
 */
public class DirectionResult {

    public final Document doc;
    public final GMapV2Direction md;
    public final ArrayList<LatLng> directionPoints;

    public DirectionResult(Document doc, GMapV2Direction md, ArrayList<LatLng> directionPoints) {
        this.doc = doc;
        this.md = md;
        this.directionPoints = directionPoints;
    }
}
