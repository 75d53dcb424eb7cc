/*
 * Holds one line of a product return as an ORMLite row in table devolucion_detalle: the client,
 * the returned product and its quantity, a price, a date string, a mobile status, and a
 * replacement product with its quantity. ORMLite builds rows through the empty constructor and
 * then fills the annotated fields from the table, while app code uses the full constructor. The
 * class has no field pointing to a DevolucionMaestro row; the only value the two share is the
 * client id.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "devolucion_detalle")
public class DevolucionDetalle implements Serializable {

    private static final long serialVersionUID = -1260954977515671355L;
    /**
     * ORMLite fills this on insert because generatedId is set; objects made with either
     * constructor hold 0 until they are saved.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    public int id;
    @DatabaseField(columnName = "cliente_id")
    private int cliente_id;
    @DatabaseField(columnName = "producto")
    private int producto;
    @DatabaseField(columnName = "cantidad")
    private int cantidad;
    @DatabaseField(columnName = "movil_status")
    private int movil_status;
    @DatabaseField(columnName = "fecha")
    private String fecha;
    @DatabaseField(columnName = "precio")
    private float precio;
    @DatabaseField(columnName = "productoCambio")
    private int productoCambio;
    @DatabaseField(columnName = "cantidadCambio")
    private int cantidadCambio;

    /**
     * ORMLite needs a no-arg constructor: it creates the object first and then sets each annotated
     * field from the row.
     */
    public DevolucionDetalle() {

    }

    /**
     * Sets every column except id; movil_status is stored exactly as passed, with no default
     * applied.
     */
    public DevolucionDetalle(int cliente_id, int producto, int cantidad,
            int movil_status, String fecha, float precio, int productoCambio,
            int cantidadCambio) {
        super();
        this.cliente_id = cliente_id;
        this.producto = producto;
        this.cantidad = cantidad;
        this.movil_status = movil_status;
        this.fecha = fecha;
        this.precio = precio;
        this.productoCambio = productoCambio;
        this.cantidadCambio = cantidadCambio;
    }

    public int getId() {
        return id;
    }

    /**
     * getClienteId/setClienteId and getCliente_id/setCliente_id read and write the same cliente_id
     * field, so a change made through one pair shows through the other; the same holds for the two
     * movil_status pairs.
     */
    public int getClienteId() {
        return cliente_id;
    }

    public void setClienteId(int cliente_id) {
        this.cliente_id = cliente_id;
    }

    public int getProducto() {
        return producto;
    }

    public void setProducto(int producto) {
        this.producto = producto;
    }

    public int getCantidad() {
        return cantidad;
    }

    public void setCantidad(int cantidad) {
        this.cantidad = cantidad;
    }

    public int getMovilStatus() {
        return movil_status;
    }

    public void setMovilStatus(int movil_status) {
        this.movil_status = movil_status;
    }

    public int getCliente_id() {
        return cliente_id;
    }

    public void setCliente_id(int cliente_id) {
        this.cliente_id = cliente_id;
    }

    public int getMovil_status() {
        return movil_status;
    }

    public void setMovil_status(int movil_status) {
        this.movil_status = movil_status;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public float getPrecio() {
        return precio;
    }

    public void setPrecio(float precio) {
        this.precio = precio;
    }

    public int getProductoCambio() {
        return productoCambio;
    }

    public void setProductoCambio(int productoCambio) {
        this.productoCambio = productoCambio;
    }

    public int getCantidadCambio() {
        return cantidadCambio;
    }

    public void setCantidadCambio(int cantidadCambio) {
        this.cantidadCambio = cantidadCambio;
    }

    /**
     * Prints every persisted field, with fecha in quotes and the numbers bare.
     */
    @Override
    public String toString() {
        return "DevolucionDetalle{" + "id=" + id + ", cliente_id="
                + cliente_id + ", producto=" + producto + ", cantidad="
                + cantidad + ", movil_status=" + movil_status + ", fecha='"
                + fecha + '\'' + ", precio=" + precio + ", productoCambio="
                + productoCambio + ", cantidadCambio=" + cantidadCambio + '}';
    }

    /**
     * Each constant equals its field's columnName, so queries built with them name the real
     * columns; id has no constant.
     */
    public static final String CLIENTE_ID = "cliente_id";
    public static final String PRODUCTO = "producto";
    public static final String CANTIDAD = "cantidad";
    public static final String MOVIL_STATUS = "movil_status";
    public static final String FECHA = "fecha";
    public static final String PRECIO = "precio";
    public static final String PRODUCTOCAMBIO = "productoCambio";
    public static final String CANTIDADCAMBIO = "cantidadCambio";

}
