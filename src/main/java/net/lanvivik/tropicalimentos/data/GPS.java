/*
 * Keeps a single boolean setting in the gps table through ORMLite, set either from the JSON key
 * "gps" or directly by a constructor.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONObject;

@DatabaseTable (tableName = "gps")
public class GPS implements Serializable {

    private static final long serialVersionUID = -7371029108712874697L;

    // The constant reuses the class name but holds the column name "enabled", which is where the
    // flag is stored.
    public static final String GPS = "enabled";

    @DatabaseField(columnName = "id", generatedId = true)
    public int id;

    @DatabaseField(columnName = GPS)
    private boolean gps;

    public GPS() {
        // ORMLite needs a no-arg constructor
    }

    // getBoolean throws when gps is absent or is neither a boolean nor the text true or false, so
    // no default is applied.
    public GPS(JSONObject json) throws Exception {
        this.gps = json.getBoolean("gps");
    }

    public void UpdateData(JSONObject json) throws Exception {
        this.gps = json.getBoolean("gps");
    }

    public GPS(boolean gps) {
        this.gps = gps;
    }

    @Override
    public String toString() {
        return "GPS{" +
                "id=" + id +
                ", gps=" + gps +
                '}';
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isGps() {
        return gps;
    }

    public void setGps(boolean gps) {
        this.gps = gps;
    }

}
