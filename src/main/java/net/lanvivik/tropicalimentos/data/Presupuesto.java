/*
 * Maps a row of the "presupuesto" table through ORMLite and builds or refreshes it from a JSON
 * object. The JSON "id" becomes webId when the object is created, while UpdateData rewrites only
 * the day, month, year, weekday flag and valor, leaving webId and the generated local id as they
 * are.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONObject;

@DatabaseTable(tableName = "presupuesto")
public class Presupuesto implements Serializable {

    private static final long serialVersionUID = 8856179745116031371L;
    /**
     * Each constant matches a column name below; ANIO holds "propietario" because the anio field
     * is annotated with that column, so queries on the year must use ANIO.
     */
    public static final String WEBID = "WEBID";
    public static final String DIA = "dia";
    public static final String MES = "mes";
    public static final String ANIO = "propietario";
    public static final String DIADESEMANA = "diadesemana";
    public static final String VALOR = "valor";



    @DatabaseField(columnName = "id" , generatedId = true)
    public int id;

    @DatabaseField(columnName = "WEBID")
    private int webId;

    @DatabaseField(columnName = "dia")
    private int dia;

    @DatabaseField(columnName = "mes")
    private int mes;

    @DatabaseField(columnName = "propietario")
    private int anio;

    @DatabaseField(columnName = "diadesemana")
    private int diaDeSemana;

    @DatabaseField(columnName = "valor")
    private double valor;

    public Presupuesto(){
    }

    /**
     * Every key is required, since the org.json getters throw when one is missing or cannot be
     * converted, and a partial object aborts construction. The boolean "diadesemana" is stored as
     * 1 for true and 0 for false.
     */
    @SuppressWarnings("ALL")
    public Presupuesto(JSONObject presupuesto) throws Exception{

        this.webId = presupuesto.getInt("id");
        this.dia = presupuesto.getInt("dia");
        this.mes = presupuesto.getInt("mes");
        this.anio = presupuesto.getInt("anio");
        this.diaDeSemana = presupuesto.getBoolean("diadesemana") ? 1 : 0;
        this.valor = presupuesto.getDouble("valor");

    }

    /**
     * Applies the same conversions as the JSON constructor to an existing object and returns this
     * so the updated object can be saved directly. If a key fails, the fields already written
     * before it keep their new values.
     */
    @SuppressWarnings("ALL")
    public Presupuesto UpdateData(JSONObject data)throws Exception{

        this.dia = data.getInt("dia");
        this.mes = data.getInt("mes");
        this.anio = data.getInt("anio");
        this.diaDeSemana = data.getBoolean("diadesemana") ? 1 : 0;
        this.valor = data.getDouble("valor");

        return this;
    }

    @Override
    public String toString() {
        return "Presupuesto{" +
                "id=" + id +
                ", webId=" + webId +
                ", dia=" + dia +
                ", mes=" + mes +
                ", anio=" + anio +
                ", diaDeSemana=" + diaDeSemana +
                ", valor=" + valor +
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

    public int getDia() {
        return dia;
    }

    public void setDia(int dia) {
        this.dia = dia;
    }

    public int getMes() {
        return mes;
    }

    public void setMes(int mes) {
        this.mes = mes;
    }

    public int getAnio() {
        return anio;
    }

    public void setAnio(int anio) {
        this.anio = anio;
    }

    public int getDiaDeSemana() {
        return diaDeSemana;
    }

    public void setDiaDeSemana(int diaDeSemana) {
        this.diaDeSemana = diaDeSemana;
    }

    public double getValor() {
        return valor;
    }

    public void setValor(double valor) {
        this.valor = valor;
    }
}
