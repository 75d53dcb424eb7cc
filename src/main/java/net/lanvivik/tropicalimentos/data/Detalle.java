/*
 * Maps one row of the detalle table through ORMLite: a client id, a product id, a quantity, a
 * price, an internet value and a productoOrden value. The table is created in
 * DatabaseHelper.onCreate, and the version 6 upgrade adds its productoOrden column to older
 * databases.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "detalle")
public class Detalle {
    /**
     * Column names are kept as constants so the annotations and any query code share one spelling;
     * PRODUCTOORDEN must match the column added in the upgrade.
     */
    public static final String CLIENTE_ID = "cliente_id";
    public static final String PRODUCTO = "producto";
    public static final String CANTIDAD = "cantidad";
    public static final String PRECIO = "precio";
    public static final String INTERNET = "internet";
    public static final String PRODUCTOORDEN = "productoOrden";

    /**
     * ORMLite fills this on insert; it stays 0 on an object that has not yet been created through
     * the DAO.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    public int id;
    @DatabaseField(columnName = CLIENTE_ID)
    private int cliente_id;
    @DatabaseField(columnName = PRODUCTO)
    private int producto;
    @DatabaseField(columnName = CANTIDAD)
    private int cantidad;
    @DatabaseField(columnName = PRECIO)
    private float precio;
    @DatabaseField(columnName = INTERNET)
    private int internet;
    @DatabaseField(columnName = PRODUCTOORDEN)
    private int productoOrden;

    /**
     * ORMLite needs this no-argument constructor to build objects when it reads rows.
     */
    public Detalle() {
    }

    /**
     * Sets every column except id, which the database assigns when the object is created through
     * the DAO.
     */
    public Detalle(int cliente_id, int producto, int cantidad, float precio, int internet, int productoOrden) {
        this.cliente_id = cliente_id;
        this.producto = producto;
        this.cantidad = cantidad;
        this.precio = precio;
        this.internet = internet;
        this.productoOrden = productoOrden;
    }

    @Override
    public String toString() {
        return "Detalle{" +
                "id=" + id +
                ", cliente_id=" + cliente_id +
                ", producto=" + producto +
                ", cantidad=" + cantidad +
                ", precio=" + precio +
                ", internet=" + internet +
                ", productoOrden=" + productoOrden +
                '}';
    }

    public int getId() {
        return id;
    }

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

    public float getPrecio() {
        return precio;
    }

    public void setPrecio(float precio) {
        this.precio = precio;
    }

    public int getInternet() {
        return internet;
    }

    public void setInternet(int internet) {
        this.internet = internet;
    }

    public int getProductoOrden() {
        return productoOrden;
    }

    public void setProductoOrden(int productoOrden) {
        this.productoOrden = productoOrden;
    }
}
