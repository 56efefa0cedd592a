/*
 * Mutable holder for a linked id and a latitude and longitude pair. Until the setters run, the id
 * is null and both coordinates are 0.0.
 */
package app.geofence;

public class GeofencePoint {
    private String linkedId;
    private double lat;
    private double lon;

    public String getLinkedId() {
        return linkedId;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLinkedId(String linkedId) {
        this.linkedId = linkedId;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
