/*
 * Persists one promotion row in the ORMLite table "promocion" and fills it from a server JSON
 * object. The database assigns the local key id, and the JSON "id" is kept apart as webID. The
 * JSON constructor builds a new row, and UpdateData later overwrites the same fields in place.
 * Both apply one rule to each key: if TextHelper.isEmptyData reports its string as empty, the
 * field gets 0 or an empty string, and otherwise the parsed value. The column names come from the
 * public String constants, so the annotations and any outside reference to a column share one
 * spelling.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.lanvivik.tropicalimentos.util.TextHelper;

import org.json.JSONObject;

@DatabaseTable(tableName = "promocion")
public class Promocion implements Serializable {

    /**
     * Fixed so that a serialized Promocion can still be read back after the class is recompiled,
     * as long as the fields stay compatible.
     */
    private static final long serialVersionUID = -7794970289107133720L;

    /**
     * ORMLite assigns this local primary key on insert. It is separate from webID, so a local row
     * never depends on the server's numbering.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    public int id;
    /**
     * Holds the server-side "id" from the JSON. It is set only by the JSON constructor or
     * setWebID, and UpdateData leaves it alone.
     */
    @DatabaseField(columnName = WEBID)
    private int webID;
    @DatabaseField(columnName = EMPID)
    private int empID;
    @DatabaseField(columnName = NOMBRE)
    private String nombre;
    @DatabaseField(columnName = TIPO)
    private int tipo;
    @DatabaseField(columnName = PORCENTAJEDESCTOTAL)
    private float porcentajeDescTotal;
    @DatabaseField(columnName = PROMOID)
    private int promoID;
    @DatabaseField(columnName = PRODUCTOID)
    private int productoID;
    @DatabaseField(columnName = CATEGORIAID)
    private int categoriaID;
    @DatabaseField(columnName = MARCAID)
    private int marcaID;
    @DatabaseField(columnName = CANTIDAD)
    private int cantidad;
    @DatabaseField(columnName = VALORVENTA)
    private float valorVenta;
    @DatabaseField(columnName = PORCENTAJEDESC)
    private float porcentajeDesc;
    @DatabaseField(columnName = PRODIDENTREGA)
    private int prodIDEntrega;
    @DatabaseField(columnName = CANTIDADENTREGA)
    private int cantidadEntrega;
    @DatabaseField(columnName = NOMBREPRODUCTOENTREGA)
    private String nombreProductoEntrega;

    /**
     * ORMLite needs this no-argument constructor to create instances when it reads rows.
     */
    public Promocion() {}

    // DEFINICION DE CAMPOS
    public static final String WEBID = "WEBID";
    public static final String EMPID = "empID";
    public static final String NOMBRE = "nombre";
    public static final String TIPO = "tipo";
    public static final String PORCENTAJEDESCTOTAL = "porcentajeDescTotal";
    public static final String PROMOID = "promoID";
    public static final String PRODUCTOID = "productoID";
    public static final String CATEGORIAID = "categoriaID";
    public static final String MARCAID = "marcaID";
    public static final String CANTIDAD = "cantidad";
    public static final String VALORVENTA = "valorVenta";
    public static final String PORCENTAJEDESC = "porcentajeDesc";
    public static final String PRODIDENTREGA = "prodIDEntrega";
    public static final String CANTIDADENTREGA = "cantidadEntrega";
    public static final String NOMBREPRODUCTOENTREGA = "nombreProductoEntrega";

    /**
     * Builds a new row from a server JSON object, and id stays 0 until the row is inserted. Every
     * listed key must be present, because getString throws when a key is missing. When a value is
     * empty the field falls back, and when it is not empty it must parse as a number, or getInt or
     * getDouble throws. Example: "cantidad": 3 gives cantidad 3, and "valor_venta": "12.5" gives
     * the float 12.5.
     */
    public Promocion(JSONObject promocion) throws Exception {
        // Unlike the other keys, "id" has no empty fallback, so a missing or non-numeric id makes
        // the constructor throw.
        webID = promocion.getInt("id");
        empID =  !TextHelper.isEmptyData(promocion.getString("emp_id")) ? promocion.getInt("emp_id") : 0;
        nombre = !TextHelper.isEmptyData(promocion.getString("nombre")) ? promocion.getString("nombre") : "";
        tipo = !TextHelper.isEmptyData(promocion.getString("tipo")) ? promocion.getInt("tipo"): 0;
        // The decimals are read as double and narrowed to float, so values with many digits lose
        // precision.
        porcentajeDescTotal =  !TextHelper.isEmptyData(promocion.getString("porcentaje_desc_total")) ? (float) promocion.getDouble("porcentaje_desc_total") : 0;
        promoID = !TextHelper.isEmptyData(promocion.getString("promo_id")) ? promocion.getInt("promo_id"): 0;
        productoID = !TextHelper.isEmptyData(promocion.getString("producto_id")) ? promocion.getInt("producto_id"): 0;
        categoriaID =  !TextHelper.isEmptyData(promocion.getString("categoria_id")) ? promocion.getInt("categoria_id"): 0;
        marcaID =  !TextHelper.isEmptyData(promocion.getString("marca_id")) ? promocion.getInt("marca_id"): 0;
        cantidad = !TextHelper.isEmptyData(promocion.getString("cantidad")) ? promocion.getInt("cantidad"): 0;
        valorVenta = !TextHelper.isEmptyData(promocion.getString("valor_venta")) ? (float) promocion.getDouble("valor_venta"): 0;
        porcentajeDesc = !TextHelper.isEmptyData(promocion.getString("porcentaje_desc")) ? (float) promocion.getDouble("porcentaje_desc"): 0;
        prodIDEntrega = !TextHelper.isEmptyData(promocion.getString("prod_id_entrega")) ? promocion.getInt("prod_id_entrega"): 0;
        cantidadEntrega =  !TextHelper.isEmptyData(promocion.getString("cantidad_entrega")) ? promocion.getInt("cantidad_entrega"): 0;
        nombreProductoEntrega =  !TextHelper.isEmptyData(promocion.getString("nombre_producto_entrega")) ? promocion.getString("nombre_producto_entrega"): "";
    }

    /**
     * Refreshes every JSON-backed field except webID, and it leaves id untouched, so the object
     * keeps both its local and server identity. Every key is read with the same presence and
     * fallback rules as in the constructor. This changes only the object in memory, and nothing is
     * written to the database here. If a call throws partway through, the fields assigned before
     * the failing key already hold their new values.
     */
    public void UpdateData(JSONObject promocion) throws Exception {
        empID =  !TextHelper.isEmptyData(promocion.getString("emp_id")) ? promocion.getInt("emp_id") : 0;
        nombre = !TextHelper.isEmptyData(promocion.getString("nombre")) ? promocion.getString("nombre") : "";
        tipo = !TextHelper.isEmptyData(promocion.getString("tipo")) ? promocion.getInt("tipo"): 0;
        porcentajeDescTotal =  !TextHelper.isEmptyData(promocion.getString("porcentaje_desc_total")) ? (float) promocion.getDouble("porcentaje_desc_total") : 0;
        promoID = !TextHelper.isEmptyData(promocion.getString("promo_id")) ? promocion.getInt("promo_id"): 0;
        productoID = !TextHelper.isEmptyData(promocion.getString("producto_id")) ? promocion.getInt("producto_id"): 0;
        categoriaID =  !TextHelper.isEmptyData(promocion.getString("categoria_id")) ? promocion.getInt("categoria_id"): 0;
        marcaID =  !TextHelper.isEmptyData(promocion.getString("marca_id")) ? promocion.getInt("marca_id"): 0;
        cantidad = !TextHelper.isEmptyData(promocion.getString("cantidad")) ? promocion.getInt("cantidad"): 0;
        valorVenta = !TextHelper.isEmptyData(promocion.getString("valor_venta")) ? (float) promocion.getDouble("valor_venta"): 0;
        porcentajeDesc = !TextHelper.isEmptyData(promocion.getString("porcentaje_desc")) ? (float) promocion.getDouble("porcentaje_desc"): 0;
        prodIDEntrega = !TextHelper.isEmptyData(promocion.getString("prod_id_entrega")) ? promocion.getInt("prod_id_entrega"): 0;
        cantidadEntrega =  !TextHelper.isEmptyData(promocion.getString("cantidad_entrega")) ? promocion.getInt("cantidad_entrega"): 0;
        nombreProductoEntrega =  !TextHelper.isEmptyData(promocion.getString("nombre_producto_entrega")) ? promocion.getString("nombre_producto_entrega"): "";
    }

    @Override
    public String toString() {
        // Lists every field with the two names in quotes, so an empty name shows as '' and stays
        // distinct from a missing value.
        return "Promocion{" +
                "id=" + id +
                ", webID=" + webID +
                ", empID=" + empID +
                ", nombre='" + nombre + '\'' +
                ", tipo=" + tipo +
                ", porcentajeDescTotal=" + porcentajeDescTotal +
                ", promoID=" + promoID +
                ", productoID=" + productoID +
                ", categoriaID=" + categoriaID +
                ", marcaID=" + marcaID +
                ", cantidad=" + cantidad +
                ", valorVenta=" + valorVenta +
                ", porcentajeDesc=" + porcentajeDesc +
                ", prodIDEntrega=" + prodIDEntrega +
                ", cantidadEntrega=" + cantidadEntrega +
                ", nombreProductoEntrega='" + nombreProductoEntrega + '\'' +
                '}';
    }

    public int getId() {
        return id;
    }

    /**
     * ORMLite uses this generated key to find the row on update or delete, so changing it points
     * the object at a different row.
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getWebID() {
        return webID;
    }

    /**
     * This is the only way besides the JSON constructor to change webID, because UpdateData skips
     * it.
     */
    public void setWebID(int webID) {
        this.webID = webID;
    }

    public int getEmpID() {
        return empID;
    }

    public void setEmpID(int empID) {
        this.empID = empID;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public float getPorcentajeDescTotal() {
        return porcentajeDescTotal;
    }

    public void setPorcentajeDescTotal(float porcentajeDescTotal) {
        this.porcentajeDescTotal = porcentajeDescTotal;
    }

    public int getPromoID() {
        return promoID;
    }

    public void setPromoID(int promoID) {
        this.promoID = promoID;
    }

    public int getProductoID() {
        return productoID;
    }

    public void setProductoID(int productoID) {
        this.productoID = productoID;
    }

    public int getCategoriaID() {
        return categoriaID;
    }

    public void setCategoriaID(int categoriaID) {
        this.categoriaID = categoriaID;
    }

    public int getMarcaID() {
        return marcaID;
    }

    public void setMarcaID(int marcaID) {
        this.marcaID = marcaID;
    }

    public int getCantidad() {
        return cantidad;
    }

    public void setCantidad(int cantidad) {
        this.cantidad = cantidad;
    }

    public float getValorVenta() {
        return valorVenta;
    }

    public void setValorVenta(float valorVenta) {
        this.valorVenta = valorVenta;
    }

    public float getPorcentajeDesc() {
        return porcentajeDesc;
    }

    public void setPorcentajeDesc(float porcentajeDesc) {
        this.porcentajeDesc = porcentajeDesc;
    }

    public int getProdIDEntrega() {
        return prodIDEntrega;
    }

    public void setProdIDEntrega(int prodIDEntrega) {
        this.prodIDEntrega = prodIDEntrega;
    }

    public int getCantidadEntrega() {
        return cantidadEntrega;
    }

    public void setCantidadEntrega(int cantidadEntrega) {
        this.cantidadEntrega = cantidadEntrega;
    }

    public String getNombreProductoEntrega() {
        return nombreProductoEntrega;
    }

    public void setNombreProductoEntrega(String nombreProductoEntrega) {
        this.nombreProductoEntrega = nombreProductoEntrega;
    }
}
