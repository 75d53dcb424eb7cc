/*
 * Maps one row of the exhibidores_estado table through ORMLite and builds that row from a JSON
 * object. The JSON "id" goes to webId, while the local id is generated by the database on insert,
 * so the two keys are independent. Each JSON field falls back to 0 or an empty string when
 * TextHelper.isEmptyData flags its text.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.lanvivik.tropicalimentos.util.TextHelper;

import org.json.JSONObject;

@DatabaseTable (tableName = "exhibidores_estado")
public class ExhibidoresEstado implements Serializable {

    // An explicit serial version keeps the stream identifier fixed, so it does not change
    // automatically when the class changes.
    private static final long serialVersionUID = 1942404243081278928L;

    public static final String DETALLE = "detalle";
    public static final String ACTIVO = "activo";
    public static final String WEBID = "webID";

    @DatabaseField(columnName = "id", generatedId = true)
    public int id;

    @DatabaseField(columnName = WEBID)
    private int webId;

    @DatabaseField(columnName = DETALLE)
    private String detalle;

    @DatabaseField(columnName = ACTIVO)
    private int activo;

    public ExhibidoresEstado() {
        // ORMLite needs a no-arg constructor
    }

    // Every key must be present: getString and getInt throw when a key is absent, and getInt also
    // throws for text that is not a number, which aborts construction.
    public ExhibidoresEstado(JSONObject exhibidor) throws Exception {
        this.webId = ! TextHelper.isEmptyData(exhibidor.getString("id")) ? exhibidor.getInt("id"): 0;
        this.detalle = ! TextHelper.isEmptyData(exhibidor.getString("detalle")) ? exhibidor.getString("detalle"): "";
        this.activo = ! TextHelper.isEmptyData(exhibidor.getString("activo")) ? exhibidor.getInt("activo"): 0;
    }

    @Override
    public String toString() {
        return "ExhibidoresEstado{" +
                "id=" + id +
                ", webId=" + webId +
                ", detalle='" + detalle + '\'' +
                ", activo=" + activo +
                '}';
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getWebId() {
        return webId;
    }

    public void setWebId(int webId) {
        this.webId = webId;
    }

    public String getDetalle() {
        return detalle;
    }

    public void setDetalle(String detalle) {
        this.detalle = detalle;
    }

    public int getActivo() {
        return activo;
    }

    public void setActivo(int activo) {
        this.activo = activo;
    }
}
