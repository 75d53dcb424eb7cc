/*
 * Maps one product row of the ORMLite table product_auto and fills it from a JSONObject. The JSON
 * constructor and UpdateData parse the same keys in the same way, so a change to one belongs in
 * the other. Each key other than "id" is first read with getString; when TextHelper.isEmptyData
 * accepts that text the field takes a default (0, false, "" or null), and otherwise it is read
 * again with the typed getter. A key that is absent makes getString throw, so every key must be
 * present even when its value is empty.
 */
package net.lanvivik.tropicalimentos.data;

import android.util.Base64;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Arrays;

import net.lanvivik.tropicalimentos.util.TextHelper;

import org.json.JSONObject;

@DatabaseTable(tableName = "product_auto")
public class ProductAuto implements Serializable {
    /**
     * Fixed so that instances serialized earlier can still be read after fields change.
     */
    private static final long serialVersionUID = 3778789869491488667L;
    /**
     * Column names, which differ from the JSON keys: for example the column "categoriaID" is
     * filled from the key "categoria_id".
     */
    public static final String WEBID = "webId";
    public static final String NOMBRE = "nombre";
    public static final String FAMILIAID = "familiaId";
    public static final String IMPORTE = "importe";
    public static final String IVA = "iva";
    public static final String IMAGEN = "imagen";
    public static final String CODIGO = "codigo";
    public static final String PRECIODISTRIBUIDOR = "precioDistribuidor";
    public static final String ORDEN = "orden";
    public static final String PESO = "peso";
    public static final String LINEA = "linea";
    public static final String STOCK = "stock";
    public static final String CATEGORIAID = "categoriaID";
    /**
     * Local key that ORMLite assigns on insert; the JSON constructor leaves it at 0, and the JSON
     * "id" goes to webId instead.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    public int id;
    @DatabaseField(columnName = WEBID)
    private int webId;
    @DatabaseField(columnName = FAMILIAID)
    private int familiaId;
    @DatabaseField(columnName = NOMBRE)
    private String nombre;
    @DatabaseField(columnName = IMPORTE)
    private float importe;
    @DatabaseField(columnName = IVA)
    private boolean iva;
    /**
     * Stored as a raw blob, holding the bytes decoded from the JSON base64 text.
     */
    @DatabaseField(columnName = IMAGEN, dataType = DataType.BYTE_ARRAY)
    private byte[] imagen;
    @DatabaseField(columnName = CODIGO)
    private String codigo;
    @DatabaseField(columnName = PRECIODISTRIBUIDOR)
    private float precioDistribuidor;
    @DatabaseField(columnName = ORDEN)
    private int orden;
    @DatabaseField(columnName = PESO)
    private float peso;
    @DatabaseField(columnName = LINEA)
    private String linea;
    @DatabaseField(columnName = STOCK)
    private int stock;
    @DatabaseField(columnName = CATEGORIAID)
    private int categoriaID;

    /**
     * No-argument constructor, which ORMLite needs to build objects from query results.
     */
    public ProductAuto() {
    }

    public ProductAuto(JSONObject jsonObject) throws Exception {
        webId = jsonObject.getInt("id");
        // For a value of 7, getString yields "7" and getInt then yields 7; a non-numeric,
        // non-empty value makes getInt throw.
        familiaId = !TextHelper.isEmptyData(jsonObject.getString("familia_id")) ? jsonObject.getInt("familia_id") : 0;
        nombre = !TextHelper.isEmptyData(jsonObject.getString("nombre")) ? jsonObject.getString("nombre") : "";
        // The double is narrowed to float, so a value such as 0.1 is kept only to float precision.
        importe = !TextHelper.isEmptyData(jsonObject.getString("importe")) ? (float) jsonObject.getDouble("importe") : 0;
        // getBoolean accepts a boolean or the text "true" or "false"; any other non-empty value
        // throws.
        iva = !TextHelper.isEmptyData(jsonObject.getString("iva")) ? jsonObject.getBoolean("iva") : false;
        // Decodes the bytes of the string with Base64.DEFAULT; text that is not valid base64 makes
        // decode throw IllegalArgumentException, and an empty value leaves imagen null.
        imagen = !TextHelper.isEmptyData(jsonObject.getString("imagen")) ?
                Base64.decode(jsonObject.getString("imagen").getBytes(), Base64.DEFAULT) : null;
        codigo = !TextHelper.isEmptyData(jsonObject.getString("codigo")) ? jsonObject.getString("codigo") : "";
        precioDistribuidor = !TextHelper.isEmptyData(jsonObject.getString("precio_distribuidor")) ? (float) jsonObject.getDouble("precio_distribuidor") : 0;
        orden = !TextHelper.isEmptyData(jsonObject.getString("orden")) ? jsonObject.getInt("orden") : 0;
        peso = !TextHelper.isEmptyData(jsonObject.getString("peso")) ? (float) jsonObject.getDouble("peso") : 0;
        linea = !TextHelper.isEmptyData(jsonObject.getString("linea")) ? jsonObject.getString("linea") : "";
        stock = !TextHelper.isEmptyData(jsonObject.getString("stock")) ? jsonObject.getInt("stock") : 0;
        categoriaID = !TextHelper.isEmptyData(jsonObject.getString("categoria_id")) ? jsonObject.getInt("categoria_id") : 0;
    }
    /**
     * Overwrites every mapped field except id, so the object keeps its local key and can be saved
     * back over the same row. An empty value resets its field to the default, so an empty "imagen"
     * clears a stored image to null.
     */
    public void UpdateData(JSONObject jsonObject) throws Exception {
        webId = jsonObject.getInt("id");
        familiaId = !TextHelper.isEmptyData(jsonObject.getString("familia_id")) ? jsonObject.getInt("familia_id") : 0;
        nombre = !TextHelper.isEmptyData(jsonObject.getString("nombre")) ? jsonObject.getString("nombre") : "";
        importe = !TextHelper.isEmptyData(jsonObject.getString("importe")) ? (float) jsonObject.getDouble("importe") : 0;
        iva = !TextHelper.isEmptyData(jsonObject.getString("iva")) ? jsonObject.getBoolean("iva") : false;
        imagen = !TextHelper.isEmptyData(jsonObject.getString("imagen")) ?
                Base64.decode(jsonObject.getString("imagen").getBytes(), Base64.DEFAULT) : null;
        codigo = !TextHelper.isEmptyData(jsonObject.getString("codigo")) ? jsonObject.getString("codigo") : "";
        precioDistribuidor = !TextHelper.isEmptyData(jsonObject.getString("precio_distribuidor")) ? (float) jsonObject.getDouble("precio_distribuidor") : 0;
        orden = !TextHelper.isEmptyData(jsonObject.getString("orden")) ? jsonObject.getInt("orden") : 0;
        peso = !TextHelper.isEmptyData(jsonObject.getString("peso")) ? (float) jsonObject.getDouble("peso") : 0;
        linea = !TextHelper.isEmptyData(jsonObject.getString("linea")) ? jsonObject.getString("linea") : "";
        stock = !TextHelper.isEmptyData(jsonObject.getString("stock")) ? jsonObject.getInt("stock") : 0;
        categoriaID = !TextHelper.isEmptyData(jsonObject.getString("categoria_id")) ? jsonObject.getInt("categoria_id") : 0;
    }

    @Override
    public String toString() {
        // Arrays.toString writes out every image byte, so the text grows with the image; a null
        // image prints as "null".
        return "ProductAuto{" +
                "id=" + id +
                ", webId=" + webId +
                ", familiaId=" + familiaId +
                ", nombre='" + nombre + '\'' +
                ", importe=" + importe +
                ", iva=" + iva +
                ", imagen=" + Arrays.toString(imagen) +
                ", codigo='" + codigo + '\'' +
                ", orden=" + orden +
                ", peso=" + peso +
                ", linea='" + linea + '\'' +
                ", precioDistribuidor=" + precioDistribuidor +
                ", stock=" + stock +
                ", categoriaID=" + categoriaID +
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

    public int getFamiliaId() {
        return familiaId;
    }

    public void setFamiliaId(int familiaId) {
        this.familiaId = familiaId;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public float getImporte() {
        return importe;
    }

    public void setImporte(float importe) {
        this.importe = importe;
    }

    public boolean isIva() {
        return iva;
    }

    public void setIva(boolean iva) {
        this.iva = iva;
    }

    public byte[] getImagen() {
        return imagen;
    }

    public void setImagen(byte[] imagen) {
        this.imagen = imagen;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public int getOrden() {
        return orden;
    }

    public void setOrden(int orden) {
        this.orden = orden;
    }

    public float getPeso() {
        return peso;
    }

    public void setPeso(float peso) {
        this.peso = peso;
    }

    public String getLinea() {
        return linea;
    }

    public void setLinea(String linea) {
        this.linea = linea;
    }

    public float getPrecioDistribuidor() {
        return precioDistribuidor;
    }

    public void setPrecioDistribuidor(float precioDistribuidor) {
        this.precioDistribuidor = precioDistribuidor;
    }

    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    /**
     * Returns the same value as isIva.
     */
    public boolean hasIva() {
        return iva;
    }

    public int getCategoriaID() {
        return categoriaID;
    }

    public void setCategoriaID(int categoriaID) {
        this.categoriaID = categoriaID;
    }
}
