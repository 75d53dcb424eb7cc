/*
 * Holds company data as an ORMLite row in table empresa: nombre, codEst, codEmi, the facElec flag,
 * direccion, ruc, telefono and webID. The object can be built field by field or parsed from a
 * JSONObject. In the JSON case, each value is first read as a string and tested with
 * TextHelper.isEmptyData, then converted to its type; empty values fall back to 0, "" or false.
 * Column names differ from field names for nombre, codEst and webID, and the constants carry the
 * column names.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.lanvivik.tropicalimentos.util.TextHelper;

import org.json.JSONObject;

@DatabaseTable(tableName = "empresa")
public class Empresa implements Serializable {

    private static final long serialVersionUID = 7597603386041900241L;
    @DatabaseField(columnName = "id", generatedId = true)
    public int id;
    @DatabaseField(columnName = "NOMBRE")
    private String nombre;
    /**
     * Field codEst is stored in column codTest, and the CODEST constant holds that column name, so
     * queries must use the constant rather than the field name.
     */
    @DatabaseField(columnName = "codTest")
    private String codEst;
    @DatabaseField(columnName = "codEmi")
    private String codEmi;
    @DatabaseField(columnName = "facElec")
    private boolean facElec;
    @DatabaseField(columnName = "direccion")
    private String direccion;
    @DatabaseField(columnName = "ruc")
    private String ruc;
    @DatabaseField(columnName = "telefono")
    private String telefono;
    @DatabaseField(columnName = "WEBID")
    private int webID;

    public Empresa() {

    }

    /**
     * webID comes first here, unlike the field order; id stays 0 until ORMLite inserts the row.
     */
    public Empresa(int webID, String nombre, String codEst, String codEmi,
            boolean facElec, String direccion, String ruc, String telefono) {
        super();
        this.nombre = nombre;
        this.codEst = codEst;
        this.codEmi = codEmi;
        this.facElec = facElec;
        this.direccion = direccion;
        this.ruc = ruc;
        this.telefono = telefono;
        this.webID = webID;
    }

    /**
     * Only empresaID is checked with has(). The keys nombre, codest, codemi, facelec, direccion,
     * ruc and telefono must all be present, because JSONObject.getString throws for a missing key
     * and the exception propagates out of the constructor. Example: "empresaID":"15" gives webID
     * 15, and a JSON with no empresaID gives 0.
     */
    public Empresa(JSONObject empresa) throws Exception {
        if (empresa.has("empresaID")) {
            this.webID = !TextHelper.isEmptyData(empresa.getString("empresaID"))
                    ? empresa.getInt("empresaID")
                    : 0;
        } else {
            this.webID = 0;
        }

        this.nombre = !TextHelper.isEmptyData(empresa.getString("nombre"))
                ? empresa.getString("nombre")
                : "";
        this.codEst = !TextHelper.isEmptyData(empresa.getString("codest"))
                ? empresa.getString("codest")
                : "";
        this.codEmi = !TextHelper.isEmptyData(empresa.getString("codemi"))
                ? empresa.getString("codemi")
                : "";
        // facelec is read as a string for the emptiness test and then again through getBoolean,
        // which accepts a JSON boolean or the strings true/false in any case, and throws on
        // anything else.
        this.facElec = !TextHelper.isEmptyData(empresa.getString("facelec"))
                ? empresa.getBoolean("facelec")
                : false;
        this.direccion = !TextHelper
                .isEmptyData(empresa.getString("direccion"))
                        ? empresa.getString("direccion")
                        : "";
        this.ruc = !TextHelper.isEmptyData(empresa.getString("ruc"))
                ? empresa.getString("ruc")
                : "";
        this.telefono = !TextHelper.isEmptyData(empresa.getString("telefono"))
                ? empresa.getString("telefono")
                : "";
    }

    /**
     * Leaves telefono and webID out of the text.
     */
    @Override
    public String toString() {
        return "Empresa{" + "id=" + id + ", nombre='" + nombre + '\''
                + ", codEst='" + codEst + '\'' + ", codEmi='" + codEmi + '\''
                + ", facElec=" + facElec + ", direccion='" + direccion + '\''
                + ", ruc='" + ruc + '\'' + '}';
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getCodEst() {
        return codEst;
    }

    public void setCodEst(String codEst) {
        this.codEst = codEst;
    }

    public String getCodEmi() {
        return codEmi;
    }

    public void setCodEmi(String codEmi) {
        this.codEmi = codEmi;
    }

    public boolean isFacElec() {
        return facElec;
    }

    public void setFacElec(boolean facElec) {
        this.facElec = facElec;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getRuc() {
        return ruc;
    }

    public void setRuc(String ruc) {
        this.ruc = ruc;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public int getWebID() {
        return webID;
    }

    public void setWebID(int webID) {
        this.webID = webID;
    }

    /**
     * Each value equals its field's columnName: CODEST is codTest, and NOMBRE and WEBID are upper
     * case.
     */
    public static final String NOMBRE = "NOMBRE";
    public static final String CODEST = "codTest";
    public static final String CODEMI = "codEmi";
    public static final String FACELEC = "facElec";
    public static final String DIRECCION = "direccion";
    public static final String RUC = "ruc";
    public static final String TELEFONO = "telefono";
    public static final String WEBID = "WEBID";

}
