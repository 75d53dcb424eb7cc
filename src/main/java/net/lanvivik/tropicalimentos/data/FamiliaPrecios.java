/*
 * Stores a price rule row in familia_precios via ORMLite: a client type, family and product id
 * with a float discount and a name, built from or refreshed by a JSON object. The constructor
 * copies the JSON "id" into webID, and UpdateData copies everything else, so the row keeps its web
 * and local keys across refreshes. TextHelper.isEmptyData decides whether each value is empty, and
 * empty values become 0 or an empty string.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.lanvivik.tropicalimentos.util.TextHelper;

import org.json.JSONObject;

@DatabaseTable (tableName = "familia_precios")
public class FamiliaPrecios implements Serializable {

    private static final long serialVersionUID = -2919635310184433361L;

    // The JSON keys differ from these column names; for example, clientes_tipo_id is stored under
    // clienteTipoID. The mapping between them exists only in the constructor and UpdateData.
    public static final String CLIENTETIPOID = "clienteTipoID";
    public static final String FAMILIAID = "familiaID";
    public static final String DESCUENTO = "descuento";
    public static final String PRODUCTOID = "productoID";
    public static final String WEBID = "webID";
    public static final String NOMBRE = "nombre";

    @DatabaseField(columnName = "id", generatedId = true)
    public int id;

    @DatabaseField(columnName = WEBID)
    private int webID;

    @DatabaseField(columnName = CLIENTETIPOID)
    private int clienteTipoID;

    @DatabaseField(columnName = FAMILIAID)
    private int familiaID;

    // Kept as a float, so the JSON double is narrowed on read: 12.5 survives exactly, while 0.1 is
    // stored as the nearest float value.
    @DatabaseField(columnName = DESCUENTO)
    private float descuento;

    @DatabaseField(columnName = PRODUCTOID)
    private int productoID;

    @DatabaseField(columnName = NOMBRE)
    private String nombre;

    public FamiliaPrecios() {
        // ORMLite needs a no-arg constructor
    }

    public FamiliaPrecios(JSONObject family) throws Exception {
        // Unlike the other fields, the JSON id has no emptiness check, so an empty or non-numeric
        // id throws instead of defaulting to 0.
        this.webID = family.getInt("id");
        this.clienteTipoID = ! TextHelper.isEmptyData(family.getString("clientes_tipo_id")) ? family.getInt("clientes_tipo_id"): 0;
        this.familiaID = ! TextHelper.isEmptyData(family.getString("familia_id")) ? family.getInt("familia_id"): 0;
        // The float cast applies only in the non-empty branch; the conditional expression widens
        // the 0 of the other branch to float.
        this.descuento = ! TextHelper.isEmptyData(family.getString("descuento")) ? (float) family.getDouble("descuento"): 0;
        this.productoID = ! TextHelper.isEmptyData(family.getString("producto_id")) ? family.getInt("producto_id"): 0;
        this.nombre = ! TextHelper.isEmptyData(family.getString("nombre")) ? family.getString("nombre"): "";
    }

    // Must follow the same key list as the constructor minus id. A missing key throws after any
    // earlier fields have already been reassigned.
    public void UpdateData(JSONObject family) throws Exception {
        this.clienteTipoID = ! TextHelper.isEmptyData(family.getString("clientes_tipo_id")) ? family.getInt("clientes_tipo_id"): 0;
        this.familiaID = ! TextHelper.isEmptyData(family.getString("familia_id")) ? family.getInt("familia_id"): 0;
        this.descuento = ! TextHelper.isEmptyData(family.getString("descuento")) ? (float) family.getDouble("descuento"): 0;
        this.productoID = ! TextHelper.isEmptyData(family.getString("producto_id")) ? family.getInt("producto_id"): 0;
        this.nombre = ! TextHelper.isEmptyData(family.getString("nombre")) ? family.getString("nombre"): "";
    }

    @Override
    public String toString() {
        return "FamiliaPrecios{" +
                "id=" + id +
                ", webID=" + webID +
                ", clienteTipoID=" + clienteTipoID +
                ", familiaID=" + familiaID +
                ", descuento=" + descuento +
                ", productoID=" + productoID +
                ", nombre=" + nombre +
                '}';
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getWebID() {
        return webID;
    }

    public void setWebID(int webID) {
        this.webID = webID;
    }

    public int getClienteTipoID() {
        return clienteTipoID;
    }

    public void setClienteTipoID(int clienteTipoID) {
        this.clienteTipoID = clienteTipoID;
    }

    public int getFamiliaID() {
        return familiaID;
    }

    public void setFamiliaID(int familiaID) {
        this.familiaID = familiaID;
    }

    public float getDescuento() {
        return descuento;
    }

    public void setDescuento(float descuento) {
        this.descuento = descuento;
    }

    public int getProductoID() {
        return productoID;
    }

    public void setProductoID(int productoID) {
        this.productoID = productoID;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
