/*
 * Maps one row of the ORMLite table cobros_autoventa_factura and fills it from a JSON object. Both
 * the JSON constructor and UpdateData read every key as text first, check it with
 * TextHelper.isEmptyData, and then either parse it or fall back to 0, an empty string or null. The
 * constructor also sets webId from the JSON "id", while UpdateData leaves id and webId alone and
 * overwrites every other mapped field. The string constants name the columns, so the annotations
 * and the constants always agree.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.lanvivik.tropicalimentos.util.TextHelper;

import org.json.JSONObject;

/**
 * The table name is fixed here, and each column name comes from the constants below, except the
 * key column, which is named literally.
 */
@DatabaseTable(tableName = "cobros_autoventa_factura")
public class CobrosAutoVentaFactura implements Serializable{
    /**
     * Local primary key that the database assigns on insert. It stays 0 on a new object until
     * ORMLite creates the row, and it is separate from webId.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    public int id;
    /**
     * Filled from the JSON key "id", so it holds the server-side identifier rather than the local
     * key.
     */
    @DatabaseField(columnName = WEBID)
    private int webId;
    @DatabaseField(columnName = CLIENTEID)
    private int clienteId;
    @DatabaseField(columnName = ORDENESID)
    private int ordenesId;
    @DatabaseField(columnName = EMPRESAID)
    private int empresaId;
    /**
     * Only the calendar day is kept when this comes from JSON. The time part of the source text is
     * dropped before parsing.
     */
    @DatabaseField(columnName = FECHA)
    private Date fecha;
    /**
     * Narrowed from the JSON double to float, so only about seven significant digits survive. For
     * example, 1234567.89 is stored as 1234567.875.
     */
    @DatabaseField(columnName = VALOR)
    private float valor;
    @DatabaseField(columnName = TIPO)
    private String tipo;
    @DatabaseField(columnName = NUMERO)
    private String numero;
    @DatabaseField(columnName = FECHACHEQUE)
    private Date fechaCheque;
    @DatabaseField(columnName = USERID)
    private String userId;
    @DatabaseField(columnName = FACTURANUMID)
    private int facturaNumId;
    @DatabaseField(columnName = FACTURA)
    private String factura;
    @DatabaseField(columnName = CLIENTEWEBID)
    private int clienteWebId;
    @DatabaseField(columnName = CODIGO)
    private String codigo;
    @DatabaseField(columnName = PROPIETARIO)
    private String propietario;


    public static final String WEBID = "webId";
    public static final String CLIENTEID = "clienteId";
    public static final String ORDENESID = "ordenesId";
    public static final String EMPRESAID = "empresaId";
    public static final String FECHA = "fecha";
    public static final String VALOR = "valor";
    public static final String TIPO = "tipo";
    public static final String NUMERO = "numero";
    public static final String FECHACHEQUE = "fechaCheque";
    public static final String USERID = "userId";
    public static final String FACTURANUMID = "facturaNumId";
    public static final String FACTURA = "factura";
    public static final String CLIENTEWEBID = "clienteWebId";
    public static final String CODIGO = "codigo";
    public static final String PROPIETARIO = "propietario";

    /**
     * Fixed so that serialized instances stay readable while the field layout is unchanged.
     */
    private static final long serialVersionUID = 3325072740961768335L;

    /**
     * Needed by ORMLite, which builds an instance with this constructor and then sets the fields
     * when it reads rows.
     */
    public CobrosAutoVentaFactura(){
    }
    /**
     * Every listed key must be present, because getString throws JSONException when a key is
     * missing. Only the text check decides whether the typed getter runs, so a non-empty but
     * non-numeric value makes getInt or getDouble throw. Any exception stops construction.
     */
    public CobrosAutoVentaFactura(JSONObject object) throws Exception{
        // The formatter is created for each call, so no SimpleDateFormat instance is shared
        // between threads. It parses in the default time zone, giving midnight local time for the
        // day.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Only the constructor sets webId. UpdateData does not touch it, so the server identity of
        // an existing row is kept.
        this.webId = !TextHelper.isEmptyData(object.getString("id")) ? object.getInt("id") : 0;
        this.clienteId = !TextHelper.isEmptyData(object.getString("cliente_id")) ? object.getInt("cliente_id") : 0;
        this.ordenesId = !TextHelper.isEmptyData(object.getString("ordenes_id")) ? object.getInt("ordenes_id") : 0;
        this.empresaId = !TextHelper.isEmptyData(object.getString("empresa_id")) ? object.getInt("empresa_id") : 0;
        // substring(0,10) keeps just the "yyyy-MM-dd" prefix, so text with a time part is cut to
        // the day. Text shorter than ten characters throws StringIndexOutOfBoundsException. A
        // prefix that does not match the pattern throws ParseException.
        this.fecha = !TextHelper.isEmptyData(object.getString("fecha")) ? dateFormat.parse(object.getString("fecha").substring(0,10)) : null;
        // When valor is empty, the result is 0 rather than an error.
        this.valor = !TextHelper.isEmptyData(object.getString("valor")) ? (float) object.getDouble("valor") : 0;
        this.tipo = !TextHelper.isEmptyData(object.getString("tipo")) ? object.getString("tipo") : "";
        this.numero = !TextHelper.isEmptyData(object.getString("numero")) ? object.getString("numero") : "";
        // fecha_cheque follows the same ten-character cut and parse as fecha, and becomes null
        // when empty.
        this.fechaCheque = !TextHelper.isEmptyData(object.getString("fecha_cheque")) ? dateFormat.parse(object.getString("fecha_cheque").substring(0,10)) : null;
        this.userId = !TextHelper.isEmptyData(object.getString("user_id")) ? object.getString("user_id") : "";
        this.facturaNumId = !TextHelper.isEmptyData(object.getString("facturanum_id")) ? object.getInt("facturanum_id") : 0;
        this.factura = !TextHelper.isEmptyData(object.getString("factura")) ? object.getString("factura") : "";
        // This value is read from the key "clienteWebId" exactly as written, not from a snake_case
        // key like the other ids.
        this.clienteWebId = !TextHelper.isEmptyData(object.getString("clienteWebId")) ? object.getInt("clienteWebId") : 0;
        this.codigo = !TextHelper.isEmptyData(object.getString("codigo")) ? object.getString("codigo") : "";
        this.propietario = !TextHelper.isEmptyData(object.getString("propietario")) ? object.getString("propietario") : "";
    }
    /**
     * Refreshes an existing record from newer JSON, with the same key rules and defaults as the
     * constructor but without touching id or webId. The fields are assigned in order, so an
     * exception partway leaves the earlier fields already overwritten. An empty value resets its
     * field to 0, "" or null instead of keeping the old value.
     */
    public void UpdateData(JSONObject object) throws Exception{
        // A fresh formatter per call, for the same reason as in the constructor.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        this.clienteId = !TextHelper.isEmptyData(object.getString("cliente_id")) ? object.getInt("cliente_id") : 0;
        this.ordenesId = !TextHelper.isEmptyData(object.getString("ordenes_id")) ? object.getInt("ordenes_id") : 0;
        this.empresaId = !TextHelper.isEmptyData(object.getString("empresa_id")) ? object.getInt("empresa_id") : 0;
        // The same day-only parsing as the constructor. Short or malformed text throws here as
        // well.
        this.fecha = !TextHelper.isEmptyData(object.getString("fecha")) ? dateFormat.parse(object.getString("fecha").substring(0,10)) : null;
        this.valor = !TextHelper.isEmptyData(object.getString("valor")) ? (float) object.getDouble("valor") : 0;
        this.tipo = !TextHelper.isEmptyData(object.getString("tipo")) ? object.getString("tipo") : "";
        this.numero = !TextHelper.isEmptyData(object.getString("numero")) ? object.getString("numero") : "";
        this.fechaCheque = !TextHelper.isEmptyData(object.getString("fecha_cheque")) ? dateFormat.parse(object.getString("fecha_cheque").substring(0,10)) : null;
        this.userId = !TextHelper.isEmptyData(object.getString("user_id")) ? object.getString("user_id") : "";
        this.facturaNumId = !TextHelper.isEmptyData(object.getString("facturanum_id")) ? object.getInt("facturanum_id") : 0;
        this.factura = !TextHelper.isEmptyData(object.getString("factura")) ? object.getString("factura") : "";
        this.clienteWebId = !TextHelper.isEmptyData(object.getString("clienteWebId")) ? object.getInt("clienteWebId") : 0;
        this.codigo = !TextHelper.isEmptyData(object.getString("codigo")) ? object.getString("codigo") : "";
        this.propietario = !TextHelper.isEmptyData(object.getString("propietario")) ? object.getString("propietario") : "";
    }
    @Override
    public String toString() {
        // Lists the local id and every mapped field. Date fields print through Date.toString, and
        // the String fields are wrapped in single quotes.
        return "CobrosAutoVentaFactura{" +
                "id=" + id +
                ", webId=" + webId +
                ", clienteId=" + clienteId +
                ", ordenesId=" + ordenesId +
                ", empresaId=" + empresaId +
                ", fecha=" + fecha +
                ", valor=" + valor +
                ", tipo='" + tipo + '\'' +
                ", numero='" + numero + '\'' +
                ", fechaCheque=" + fechaCheque +
                ", userId='" + userId + '\'' +
                ", facturaNumId=" + facturaNumId +
                ", factura='" + factura + '\'' +
                ", clienteWebId=" + clienteWebId +
                ", codigo='" + codigo + '\'' +
                ", propietario='" + propietario + '\'' +
                '}';
    }
    /**
     * Returns the database key, which is 0 until the row has been created.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * This is the identifier copied from the JSON "id", not the local database key.
     */
    public int getWebId() {
        return webId;
    }

    public void setWebId(int webId) {
        this.webId = webId;
    }

    public int getClienteId() {
        return clienteId;
    }

    public void setClienteId(int clienteId) {
        this.clienteId = clienteId;
    }

    public int getOrdenesId() {
        return ordenesId;
    }

    public void setOrdenesId(int ordenesId) {
        this.ordenesId = ordenesId;
    }

    public int getEmpresaId() {
        return empresaId;
    }

    public void setEmpresaId(int empresaId) {
        this.empresaId = empresaId;
    }

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public float getValor() {
        return valor;
    }

    public void setValor(float valor) {
        this.valor = valor;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public Date getFechaCheque() {
        return fechaCheque;
    }

    public void setFechaCheque(Date fechaCheque) {
        this.fechaCheque = fechaCheque;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getFacturaNumId() {
        return facturaNumId;
    }

    public void setFacturaNumId(int facturaNumId) {
        this.facturaNumId = facturaNumId;
    }

    public String getFactura() {
        return factura;
    }

    public void setFactura(String factura) {
        this.factura = factura;
    }

    public int getClienteWebId() {
        return clienteWebId;
    }

    public void setClienteWebId(int clienteWebId) {
        this.clienteWebId = clienteWebId;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getPropietario() {
        return propietario;
    }

    public void setPropietario(String propietario) {
        this.propietario = propietario;
    }
}
