/*
 * Stores exhibidores records from a JSON feed as ORMLite rows in table exhibidores, including a
 * picture kept as raw bytes. The JSON constructor reads each key as a string and tests it with
 * TextHelper.isEmptyData. Non-empty values are converted to int, double or String, or to
 * Base64-decoded bytes for foto; empty ones become 0, 0.00, "" or null. The feed's id goes to
 * webId, the local id is generated on insert, and the constants give the column names.
 */
package net.lanvivik.tropicalimentos.data;

import android.util.Base64;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.lanvivik.tropicalimentos.util.TextHelper;

import org.json.JSONObject;

@DatabaseTable(tableName = "exhibidores")
public class Exhibidores implements Serializable {

    private static final long serialVersionUID = -6977512521516403911L;
    @DatabaseField(columnName = "id", generatedId = true)
    public int id;
    /**
     * The column is webID with a capital D, which matches the WEBID constant but not the field
     * name webId.
     */
    @DatabaseField(columnName = "webID")
    private int webId;
    @DatabaseField(columnName = "codigo")
    private String codigo;
    @DatabaseField(columnName = "nombre")
    private String nombre;
    @DatabaseField(columnName = "carga")
    private int carga;
    @DatabaseField(columnName = "dolares")
    private double dolares;
    @DatabaseField(columnName = "caras")
    private int caras;
    @DatabaseField(columnName = "empID")
    private int empID;
    @DatabaseField(columnName = "activo")
    private int activo;
    /**
     * With BYTE_ARRAY, ORMLite stores the decoded picture bytes as-is; the field is null when the
     * feed's foto is flagged empty.
     */
    @DatabaseField(columnName = "foto", dataType = DataType.BYTE_ARRAY)
    private byte[] foto;

    public Exhibidores() {

    }

    /**
     * All nine keys must exist, because getString throws on a missing key; emp_id maps to empID
     * and id to webId.
     */
    public Exhibidores(JSONObject exhibidor) throws Exception {
        this.webId = !TextHelper.isEmptyData(exhibidor.getString("id"))
                ? exhibidor.getInt("id") : 0;
        this.codigo = !TextHelper.isEmptyData(exhibidor.getString("codigo"))
                ? exhibidor.getString("codigo") : "";
        this.nombre = !TextHelper.isEmptyData(exhibidor.getString("nombre"))
                ? exhibidor.getString("nombre") : "";
        this.carga = !TextHelper.isEmptyData(exhibidor.getString("carga"))
                ? exhibidor.getInt("carga") : 0;
        // dolares falls back to 0.00 and, unlike Estadistica's importe, keeps double precision.
        this.dolares = !TextHelper.isEmptyData(exhibidor.getString("dolares"))
                ? exhibidor.getDouble("dolares") : 0.00;
        this.caras = !TextHelper.isEmptyData(exhibidor.getString("caras"))
                ? exhibidor.getInt("caras") : 0;
        this.empID = !TextHelper.isEmptyData(exhibidor.getString("emp_id"))
                ? exhibidor.getInt("emp_id") : 0;
        this.activo = !TextHelper.isEmptyData(exhibidor.getString("activo"))
                ? exhibidor.getInt("activo") : 0;
        // foto arrives as Base64 text and is turned into bytes; text that Base64.decode rejects
        // makes it throw IllegalArgumentException, which aborts the constructor.
        this.foto = !TextHelper.isEmptyData(exhibidor.getString("foto"))
                ? Base64.decode(exhibidor.getString("foto").getBytes(),
                        Base64.DEFAULT)
                : null;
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

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public int getCarga() {
        return carga;
    }

    public void setCarga(int carga) {
        this.carga = carga;
    }

    public double getDolares() {
        return dolares;
    }

    public void setDolares(double dolares) {
        this.dolares = dolares;
    }

    public int getCaras() {
        return caras;
    }

    public void setCaras(int caras) {
        this.caras = caras;
    }

    public int getEmpID() {
        return empID;
    }

    public void setEmpID(int empID) {
        this.empID = empID;
    }

    public int getActivo() {
        return activo;
    }

    public void setActivo(int activo) {
        this.activo = activo;
    }

    public byte[] getFoto() {
        return foto;
    }

    public void setFoto(byte[] foto) {
        this.foto = foto;
    }

    /**
     * Omits foto, so printing an object never dumps the image bytes.
     */
    @Override
    public String toString() {
        return "Exhibidores{" + "id=" + id + ", webId=" + webId + ", codigo='"
                + codigo + '\'' + ", nombre='" + nombre + '\'' + ", carga="
                + carga + ", dolares=" + dolares + ", caras=" + caras
                + ", empID=" + empID + ", activo=" + activo + '}';
    }

    /**
     * These constants match the columnName values, so WEBID is webID and EMPID is empID, while the
     * JSON keys are id and emp_id.
     */
    public static final String WEBID = "webID";
    public static final String CODIGO = "codigo";
    public static final String NOMBRE = "nombre";
    public static final String CARGA = "carga";
    public static final String DOLARES = "dolares";
    public static final String CARAS = "caras";
    public static final String EMPID = "empID";
    public static final String ACTIVO = "activo";
    public static final String FOTO = "foto";

}
