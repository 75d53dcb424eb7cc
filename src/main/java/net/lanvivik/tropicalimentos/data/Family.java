/*
 * Maps a named family row in the family table, with webId from the JSON "id" and a
 * database-generated local id. It can be built from values or from JSON, and UpdateData refreshes
 * only the name.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

@DatabaseTable (tableName = "family")
public class Family {

    // The column for web_id is named WEBID in upper case, unlike the other columns.
    public static final String WEBID = "WEBID";
    public static final String NOMBRE = "nombre";

    @DatabaseField(columnName = "id", generatedId = true)
    public int id;

    @DatabaseField(columnName = WEBID)
    private int web_id;

    @DatabaseField(columnName = NOMBRE)
    private String nombre;

    public Family() {
        // ORMLite needs a no-arg constructor
    }

    public Family(int web_id, String nombre) {
        this.web_id = web_id;
        this.nombre = nombre;
    }

    // There are no emptiness checks here: a missing or non-numeric id, or a missing nombre, throws
    // and no object is made.
    public Family(JSONObject family) throws Exception {
        this.web_id = family.getInt("id");
        this.nombre = family.getString("nombre");
    }

    public void UpdateData(JSONObject family) throws Exception {
        this.nombre = family.getString("nombre");
    }

    @Override
    public String toString() {
        return "Family{" +
                "id=" + id +
                ", web_id=" + web_id +
                ", nombre='" + nombre + '\'' +
                '}';
    }

    public int getId() {
        return id;
    }

    public int getWebId() {
        return web_id;
    }

    public void setWebId(int web_id) {
        this.web_id = web_id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
