/*
 * Maps a row of the link table that pairs a usuario string with a link string, both taken from
 * JSON when the object is built or refreshed. Values that TextHelper.isEmptyData treats as empty
 * are replaced with an empty string rather than kept.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.lanvivik.tropicalimentos.util.TextHelper;

import org.json.JSONObject;

@DatabaseTable (tableName = "link")
public class Link implements Serializable {

    private static final long serialVersionUID = -4748890033807417256L;

    public static final String USUARIO = "usuario";
    public static final String LINK = "link";

    @DatabaseField(columnName = "id", generatedId = true)
    public int id;

    @DatabaseField(columnName = USUARIO)
    private String usuario;

    @DatabaseField(columnName = LINK)
    private String link;

    public Link() {
        // ORMLite needs a no-arg constructor
    }

    // Each key is read with getString twice, once to test and once to store; if either key is
    // missing, the constructor throws before the object exists.
    public Link(JSONObject json) throws Exception {
        this.usuario = ! TextHelper.isEmptyData(json.getString("usuario")) ? json.getString("usuario"): "";
        this.link = ! TextHelper.isEmptyData(json.getString("link")) ? json.getString("link"): "";
    }

    // Overwrites both fields but not the local id, so saving afterwards targets the same row. If
    // link is missing, usuario has already been replaced by the time the exception leaves.
    public void UpdateData(JSONObject json) throws Exception {
        this.usuario = ! TextHelper.isEmptyData(json.getString("usuario")) ? json.getString("usuario"): "";
        this.link = ! TextHelper.isEmptyData(json.getString("link")) ? json.getString("link"): "";
    }

    @Override
    public String toString() {
        return "Link{" +
                "id=" + id +
                ", usuario='" + usuario + '\'' +
                ", link='" + link + '\'' +
                '}';
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
