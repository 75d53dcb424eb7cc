/*
 * Maps one row of the cobros table: a collectible item for a client with a number, a date and an
 * amount. A row is built either locally for an autoventa order, carrying that order's UUID and
 * webId 0, or from server values passed directly or read from JSON. movilStatus starts at 0;
 * isSaved and isSend test for 1 and 2. As an ISenderData it reports the fixed sender type
 * "Cobros".
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.lanvivik.tropicalimentos.interfaces.ISenderData;

import org.json.JSONObject;

@DatabaseTable(tableName = "cobros")
public class Cobros implements Serializable, ISenderData{
	private static final long serialVersionUID = -5274605032373108855L;

	public static final String WEBID = "WEBID";
	public static final String CLIENTEID = "cliente_id";
	public static final String FECHA = "fecha";
	public static final String NUMERO = "numero";
    public static final String VALOR = "valor";
	public static final String MOVILSTATUS = "movilStatus";
	public static final String AUTOVENTA = "autoventa";
	public static final String UUIDORDEN = "uuidOrden";

    @DatabaseField(generatedId = true, columnName = "id")
    public int id;

	@DatabaseField(columnName = WEBID)
	private int webId;

	@DatabaseField(columnName = CLIENTEID)
	private int clienteId;

	@DatabaseField(columnName = FECHA)
	private String fecha;

	@DatabaseField(columnName = NUMERO)
	private String numero;

    /**
     * Stored as a float, so values from the server's double are narrowed when parsed.
     */
    @DatabaseField(columnName = VALOR)
    private float valor;

	@DatabaseField(columnName = MOVILSTATUS)
	private int movilStatus;

	@DatabaseField(columnName = AUTOVENTA)
	private boolean autoventa;

	@DatabaseField(columnName = UUIDORDEN)
	private String uuidOrden;

	public Cobros() {
		// Para que ormlite pueda construir el modelo, no se borra
	}

	/**
	 * Local autoventa path: webId 0 marks a row that has no server id yet. uuidOrden ties it to
	 * the order it came from.
	 */
	public Cobros(final int clienteId, final String fecha, final String numero, final float valor, final String uuidOrden) {
		this.webId = 0;
		this.clienteId = clienteId;
		this.fecha = fecha;
		this.numero = numero;
		this.valor = valor;
		this.movilStatus = 0;
		this.autoventa = true;
        this.uuidOrden = uuidOrden;
	}

	/**
	 * Server path with an explicit webId. autoventa is false and uuidOrden stays null.
	 */
	public Cobros(final int webId, final int clienteId, final String fecha, final String numero, final float valor) {
		this.webId = webId;
		this.clienteId = clienteId;
		this.fecha = fecha;
		this.numero = numero;
		this.valor = valor;
		this.movilStatus = 0;
		this.autoventa = false;
	}

    /**
     * Uses the JSON keys "id_factura", "cliente_id", "fecha_factura", "numero_factura" and
     * "valor". autoventa is left at its default false and uuidOrden at null. A missing key makes
     * the getter throw, and the constructor fails.
     */
    public Cobros(final JSONObject json) throws Exception {
		this.webId = json.getInt("id_factura");
		this.clienteId = json.getInt("cliente_id");
        this.fecha = json.getString("fecha_factura");
		this.numero = json.getString("numero_factura");
        // The cast rounds to the nearest float, which keeps about seven significant digits. For
        // example, 12345678.91 becomes 12345679.0.
        this.valor = (float)json.getDouble("valor");
        this.movilStatus = 0;
    }

    /**
     * Refreshes the server fields and resets movilStatus to 0, so any saved or sent state is lost
     * on refresh. id, webId, autoventa and uuidOrden are kept.
     */
    public void UpdateData(final JSONObject json) throws Exception{
		this.clienteId = json.getInt("cliente_id");
        this.fecha = json.getString("fecha_factura");
		this.numero = json.getString("numero_factura");
        this.valor = (float)json.getDouble("valor");
		this.movilStatus = 0;
    }

	/**
	 * movilStatus, autoventa and uuidOrden are not included in this text.
	 */
	@Override
	public String toString() {
		return "Cobros{" +
				"id=" + id +
				", webId=" + webId +
				", clienteId=" + clienteId +
				", fecha='" + fecha + '\'' +
				", numero='" + numero + '\'' +
				", valor=" + valor +
				'}';
	}

	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public int getWebId() {
		return webId;
	}

	public void setWebId(final int webId) {
		this.webId = webId;
	}

	public int getClienteId() {
		return clienteId;
	}

	public void setClienteId(final int clienteId) {
		this.clienteId = clienteId;
	}

	public String getFecha() {
		return fecha;
	}

	public void setFecha(final String fecha) {
		this.fecha = fecha;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(final String numero) {
		this.numero = numero;
	}

	public float getValor() {
		return valor;
	}

	public void setValor(float valor) {
		this.valor = valor;
	}

	public int getMovilStatus() {
		return movilStatus;
	}

	public void setMovilStatus(final int movilStatus) {
		this.movilStatus = movilStatus;
	}

	/**
	 * Status 1 means saved and status 2 means sent. 0 makes both checks false.
	 */
	public boolean isSaved() {
		return movilStatus == 1;
	}

	public boolean isSend() {
		return movilStatus == 2;
	}

	public String getUuidOrden() {
		return uuidOrden;
	}

	public void setUuidOrden(String uuidOrden) {
		this.uuidOrden = uuidOrden;
	}

	public boolean isAutoventa() {
		return autoventa;
	}

	public void setAutoventa(boolean autoventa) {
		this.autoventa = autoventa;
	}

	@Override
	public String getSenderType() {
		return "Cobros";
	}
}
