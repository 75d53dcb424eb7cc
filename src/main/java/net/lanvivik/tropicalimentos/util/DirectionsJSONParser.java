package net.lanvivik.tropicalimentos.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a Google Directions API response for Map2Fragment's route drawing.
 */
public class DirectionsJSONParser {

    /**
     * Gives one list per route. For each leg of the route the list gets {"distance": text}, then
     * {"duration": text}, then one {"lat", "lng"} map per point decoded from each step's
     * polyline.points. A route of one leg (the usual case) so starts with its distance and
     * duration, followed by all its points. A response without routes gives an empty list; a
     * missing field throws.
     */
    public List<List<HashMap<String, String>>> parse(JSONObject json) throws JSONException {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        JSONArray jRoutes = json.getJSONArray("routes");
        for (int i = 0; i < jRoutes.length(); i++) {
            List<HashMap<String, String>> path = new ArrayList<>();
            JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
            for (int j = 0; j < jLegs.length(); j++) {
                JSONObject jLeg = jLegs.getJSONObject(j);

                HashMap<String, String> distance = new HashMap<>();
                distance.put("distance", jLeg.getJSONObject("distance").getString("text"));
                path.add(distance);

                HashMap<String, String> duration = new HashMap<>();
                duration.put("duration", jLeg.getJSONObject("duration").getString("text"));
                path.add(duration);

                JSONArray jSteps = jLeg.getJSONArray("steps");
                for (int k = 0; k < jSteps.length(); k++) {
                    String encoded = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
                    decodePolyline(encoded, path);
                }
            }
            routes.add(path);
        }
        return routes;
    }

    /**
     * Decodes an encoded polyline (five-bit chunks offset by 63, values in 1e-5 degrees, each a
     * difference from the previous point) and adds its points to path.
     */
    private void decodePolyline(String encoded, List<HashMap<String, String>> path) {
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] next = decodeValue(encoded, index);
            lat += next[0];
            next = decodeValue(encoded, next[1]);
            lng += next[0];
            index = next[1];

            HashMap<String, String> point = new HashMap<>();
            point.put("lat", Double.toString(lat / 1E5));
            point.put("lng", Double.toString(lng / 1E5));
            path.add(point);
        }
    }

    /**
     * Reads one signed value starting at index; returns the value and the index after it.
     */
    private int[] decodeValue(String encoded, int index) {
        int result = 0;
        int shift = 0;
        int b;
        do {
            b = encoded.charAt(index++) - 63;
            result |= (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20);
        int value = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
        return new int[]{value, index};
    }
}
