package net.lanvivik.tropicalimentos.data;

import android.location.Location;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One recorded position. status 0 is the open one, 1 closed and still to send.
 */
@DatabaseTable(tableName = "location")
public class LocationData implements Serializable {

    private static final long serialVersionUID = 2740115874316520113L;

    @DatabaseField(columnName = "id", generatedId = true)
    public int id;

    @DatabaseField(columnName = "latitude")
    private double latitude;

    @DatabaseField(columnName = "longitude")
    private double longitude;

    @DatabaseField(columnName = "time")
    private long time;

    @DatabaseField(columnName = "endTime")
    private long endTime;

    @DatabaseField(columnName = "status")
    private int status;

    public LocationData() {
        // ORMLite needs a no-arg constructor
    }

    public LocationData(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.time = location.getTime();
        this.status = 0;
    }

    public int getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTime() {
        return time;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
