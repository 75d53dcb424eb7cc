/*
 * Maps a row of the "motivo" table through ORMLite and fills it from a JSON object, storing the
 * JSON "id" as web_id while the database generates the local id on insert.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONObject;

@DatabaseTable(tableName = "motivo")
public class Motivo implements Serializable{

    private static final long serialVersionUID = -3518561860259829655L;
    public static final String WEBID = "webId";
    public static final String MOTIVO = "motivo";

    @DatabaseField(columnName = "id" , generatedId = true)
    public int id;

    @DatabaseField(columnName = "webId")
    private int web_id;

    @DatabaseField(columnName = "motivo")
    private String motivo;

    public Motivo(){
    }
    /**
     * Throws if "id" or "motivo" is missing or has the wrong type, because org.json getInt and
     * getString fail instead of returning a default.
     */
    public Motivo(JSONObject json) throws Exception{
        this.web_id = json.getInt("id");
        this.motivo = json.getString("motivo");
    }

    /**
     * Refreshes only the text from JSON, keeping web_id and the local id, and returns this so the
     * caller can save the same object in one expression.
     */
    public Motivo UpdateMotivo(JSONObject json)throws Exception{
        this.motivo = json.getString("motivo");
        return this;
    }

    @Override
    public String toString() {
        return "Motivo{" +
                "id=" + id +
                ", web_id=" + web_id +
                ", motivo='" + motivo + '\'' +
                '}';
    }

    public int getId() {
        return id;
    }

    public int getWebId() {
        return web_id;
    }

    public void setWebId(int webId) {
        this.web_id = webId;
    }

    public String getMotivo() {
        return motivo;
    }

    public void setMotivo(String motivo) {
        this.motivo = motivo;
    }
}
