/*
 * Holds one statistics row from a JSON feed in the ORMLite table estadistica: vendedorId kept as a
 * String, productoId, nombre, cantidad and importe. The JSON constructor maps the feed's id onto
 * webId and its snake_case keys onto camel-case fields, leaving the local id for ORMLite to
 * generate. Every value is tested with TextHelper.isEmptyData before conversion and falls back to
 * 0 or "" when flagged.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.lanvivik.tropicalimentos.util.TextHelper;

import org.json.JSONObject;

@DatabaseTable(tableName = "estadistica")
public class Estadistica implements Serializable {

    private static final long serialVersionUID = -1473066350939173994L;
    @DatabaseField(columnName = "id", generatedId = true)
    public int id;
    @DatabaseField(columnName = "webId")
    private int webId;
    @DatabaseField(columnName = "vendedorId")
    private String vendedorId;
    @DatabaseField(columnName = "productoId")
    private int productoId;
    @DatabaseField(columnName = "nombre")
    private String nombre;
    @DatabaseField(columnName = "cantidad")
    private int cantidad;
    @DatabaseField(columnName = "importe")
    private float importe;

    public Estadistica() {

    }

    /**
     * None of the six keys is checked with has(), so if any one is missing, getString throws and
     * the object is never built. Example: "id":"7" and "producto_id":"3" give webId 7 and
     * productoId 3, and a vendedor_id that isEmptyData flags leaves vendedorId as "".
     */
    public Estadistica(JSONObject estadistica) throws Exception {
        // The feed's id becomes webId; the id field itself stays 0 until ORMLite assigns it on
        // insert.
        this.webId = !TextHelper.isEmptyData(estadistica.getString("id"))
                ? estadistica.getInt("id") : 0;
        this.vendedorId = !TextHelper
                .isEmptyData(estadistica.getString("vendedor_id"))
                        ? estadistica.getString("vendedor_id") : "";
        this.productoId = !TextHelper
                .isEmptyData(estadistica.getString("producto_id"))
                        ? estadistica.getInt("producto_id") : 0;
        this.nombre = !TextHelper.isEmptyData(estadistica.getString("nombre"))
                ? estadistica.getString("nombre") : "";
        this.cantidad = !TextHelper
                .isEmptyData(estadistica.getString("cantidad"))
                        ? estadistica.getInt("cantidad") : 0;
        // getDouble is narrowed to float, which keeps about seven significant digits: 1234567.89
        // is stored as 1234567.875.
        this.importe = !TextHelper
                .isEmptyData(estadistica.getString("importe"))
                        ? (float) estadistica.getDouble("importe") : 0;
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

    public String getVendedorId() {
        return vendedorId;
    }

    public void setVendedorId(String vendedorId) {
        this.vendedorId = vendedorId;
    }

    public int getProductoId() {
        return productoId;
    }

    public void setProductoId(int productoId) {
        this.productoId = productoId;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public int getCantidad() {
        return cantidad;
    }

    public void setCantidad(int cantidad) {
        this.cantidad = cantidad;
    }

    public float getImporte() {
        return importe;
    }

    public void setImporte(float importe) {
        this.importe = importe;
    }

    @Override
    public String toString() {
        return "Estadistica{" + "id=" + id + ", webId=" + webId
                + ", vendedorId='" + vendedorId + '\'' + ", productoId="
                + productoId + ", nombre='" + nombre + '\'' + ", cantidad="
                + cantidad + ", importe=" + importe + '}';
    }

    /**
     * Column-name constants; they match the camel-case columns, not the snake_case JSON keys.
     */
    public static final String WEBID = "webId";
    public static final String VENDEDORID = "vendedorId";
    public static final String PRODUCTOID = "productoId";
    public static final String NOMBRE = "nombre";
    public static final String CANTIDAD = "cantidad";
    public static final String IMPORTE = "importe";

}
