/*
 * Holds one row of the factura_num table for ORMLite, filled from a JSON object either when first
 * built or when refreshed later. The constructor sets webId from the JSON "id" plus the five data
 * fields. UpdateData rewrites only those five, leaving webId and the generated local id alone, so
 * an existing row can be refreshed in place and saved under the same key. Values that
 * TextHelper.isEmptyData judges empty become 0 or an empty string.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.lanvivik.tropicalimentos.util.TextHelper;

import org.json.JSONObject;

@DatabaseTable (tableName = "factura_num")
public class FacturaNum implements Serializable {

    private static final long serialVersionUID = -3587671136699317013L;

    // These strings are the column names used in the annotations below, so changing one changes
    // the table schema.
    public static final String WEBID = "webId";
    public static final String FACTURA = "factura";
    public static final String EMPID = "empId";
    public static final String CODEST = "codest";
    public static final String CODEMI = "codemi";
    public static final String NUMFAC = "numfac";

    // Assigned by the database on insert, so it stays 0 on objects built from JSON until they are
    // stored.
    @DatabaseField(columnName = "id", generatedId = true)
    public int id;

    @DatabaseField(columnName = WEBID)
    private int webId;

    @DatabaseField(columnName = FACTURA)
    private String factura;

    @DatabaseField(columnName = EMPID)
    private int empId;

    @DatabaseField(columnName = CODEST)
    private String codest;

    @DatabaseField(columnName = CODEMI)
    private String codemi;

    @DatabaseField(columnName = NUMFAC)
    private int numfac;

    public FacturaNum() {
        // ORMLite needs a no-arg constructor
    }

    // Reads each key with getString first only to test for emptiness, then reads it again with its
    // typed getter. For example, numfac "" stays 0 while "15" becomes 15. A missing key, or
    // non-numeric text for id, emp_id or numfac, throws.
    public FacturaNum(JSONObject facnum) throws Exception {
        this.webId = ! TextHelper.isEmptyData(facnum.getString("id")) ? facnum.getInt("id"): 0;
        this.factura = ! TextHelper.isEmptyData(facnum.getString("factura")) ? facnum.getString("factura"): "";
        this.empId = ! TextHelper.isEmptyData(facnum.getString("emp_id")) ? facnum.getInt("emp_id"): 0;
        this.codest = ! TextHelper.isEmptyData(facnum.getString("codest")) ? facnum.getString("codest"): "";
        this.codemi = ! TextHelper.isEmptyData(facnum.getString("codemi")) ? facnum.getString("codemi"): "";
        this.numfac = ! TextHelper.isEmptyData(facnum.getString("numfac")) ? facnum.getInt("numfac"): 0;
    }

    // Takes the same keys as the constructor except id, so an update never changes the record's
    // webId. Each missing key still throws, and because fields are assigned one by one, a throw
    // partway leaves the earlier fields already overwritten.
    public void UpdateData(JSONObject facnum) throws Exception {
        this.factura = ! TextHelper.isEmptyData(facnum.getString("factura")) ? facnum.getString("factura"): "";
        this.empId = ! TextHelper.isEmptyData(facnum.getString("emp_id")) ? facnum.getInt("emp_id"): 0;
        this.codest = ! TextHelper.isEmptyData(facnum.getString("codest")) ? facnum.getString("codest"): "";
        this.codemi = ! TextHelper.isEmptyData(facnum.getString("codemi")) ? facnum.getString("codemi"): "";
        this.numfac = ! TextHelper.isEmptyData(facnum.getString("numfac")) ? facnum.getInt("numfac"): 0;
    }

    @Override
    public String toString() {
        return "FacturaNum{" +
                "id=" + id +
                ", webId=" + webId +
                ", factura='" + factura + '\'' +
                ", empId=" + empId +
                ", codest='" + codest + '\'' +
                ", codemi='" + codemi + '\'' +
                ", numfac=" + numfac +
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

    public String getFactura() {
        return factura;
    }

    public void setFactura(String factura) {
        this.factura = factura;
    }

    public int getEmpId() {
        return empId;
    }

    public void setEmpId(int empId) {
        this.empId = empId;
    }

    public String getCodest() {
        return codest;
    }

    public void setCodest(String codest) {
        this.codest = codest;
    }

    public String getCodemi() {
        return codemi;
    }

    public void setCodemi(String codemi) {
        this.codemi = codemi;
    }

    public int getNumfac() {
        return numfac;
    }

    public void setNumfac(int numfac) {
        this.numfac = numfac;
    }
}
