/*
 * Persists one float value in the iva table through ORMLite, read from the JSON key "Valor" with a
 * capital V, although the column is named valor.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONObject;

@DatabaseTable (tableName = "iva")
public class IVA implements Serializable {

    private static final long serialVersionUID = -9210668828408897847L;

    public static final String VALOR = "valor";

    @DatabaseField(columnName = "id", generatedId = true)
    public int id;

    @DatabaseField(columnName = VALOR)
    private float valor;

    public IVA() {
        // ORMLite needs a no-arg constructor
    }

    public IVA(JSONObject json) throws Exception {
        this.valor = (float) json.getDouble("Valor");
    }

    // Returns this so a caller can refresh the object and pass it on in one expression. Like the
    // constructor, it throws if Valor is missing or not numeric, and it narrows the double to a
    // float.
    public IVA UpdateData(JSONObject json) throws Exception {
        this.valor = (float) json.getDouble("Valor");
        return this;
    }

    @Override
    public String toString() {
        return "IVA{" +
                "id=" + id +
                ", valor=" + valor +
                '}';
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getValor() {
        return valor;
    }

    public void setValor(float valor) {
        this.valor = valor;
    }
}
