/*
 * Maps one customer row of the client table. A row can come from a server JSON object through the
 * constructor, be refreshed in place from another JSON object through UpdateData, or be built from
 * plain values by three positional constructors that fill different subsets of fields. The static
 * constants are the column names; WEBID and MOVILSTATUS are upper-case while the others are
 * lower-case. movil_status is the local state: every constructor except the no-argument one leaves
 * it at 0, and isSaved, isClosed and isDevolution test for 1, 2 and 3. Coordinates are kept as
 * text and parsed into an osmdroid GeoPoint only when getLocation is called.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.lanvivik.tropicalimentos.util.TextHelper;

import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

@DatabaseTable(tableName = "client")
public class Client implements Serializable {
	private static final long serialVersionUID = -6168783579862946607L;
	
	public static final String MOVILSTATUS = "MOVILSTATUS";
	public static final String WEBID = "WEBID";
	public static final String NUMFAC = "numFac";
	public static final String TIPO_ID = "tipo_id";
	public static final String CODIGO = "codigo";
	public static final String PROPIETARIO = "propietario";
	public static final String LOCAL = "local";
	public static final String TELEFONO1 = "telefono1";
	public static final String TELEFONO2 = "telefono2";
	public static final String RUC = "ruc";
	public static final String CALLE_PRINCIPAL = "calle_principal";
	public static final String CALLE_SECUNDARIA = "calle_secundaria";
	public static final String NUMERO = "numero";
	public static final String BARRIO_ID = "barrio_id";
	public static final String PARROQUIA_ID = "parroquia_id";
	public static final String CANTON_ID = "canton_id";
	public static final String SECTOR_ID = "sector_id";
	public static final String VENDEDOR_ID = "vendedor_id";
	public static final String ACTIVO = "activo";
	public static final String DIRECCION_COMPLETA = "direccion_completa";
	public static final String LATITUD = "latitud";
	public static final String LONGITUD = "longitud";
	public static final String RUTA = "ruta";
	public static final String DIA = "dia";
	public static final String NIVEL4 = "nivel4";
	public static final String TIPO_CREDITO = "tipo_credito";
	public static final String CORREO = "correo";


    /**
     * Local key generated by the database. It is separate from web_id, which holds the server's
     * own id.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    public int id;
    
	/**
	 * Filled from the JSON key "id", so the server id and the local id can differ for the same
	 * customer.
	 */
	@DatabaseField(columnName = WEBID)
	private int web_id;
	
	@DatabaseField(columnName = TIPO_ID)
	private int tipo_id;
	
	@DatabaseField(columnName = CODIGO)
	private String codigo;
	
	@DatabaseField(columnName = PROPIETARIO)
	private String propietario;
	
	@DatabaseField(columnName = LOCAL)
	private String local;
	
	@DatabaseField(columnName = TELEFONO1)
	private String telefono1;
	
	@DatabaseField(columnName = TELEFONO2)
	private String telefono2;
	
	@DatabaseField(columnName = RUC)
	private String ruc;
	
	@DatabaseField(columnName = CALLE_PRINCIPAL)
	private String calle_principal;
	
	@DatabaseField(columnName = CALLE_SECUNDARIA)
	private String calle_secundaria;
	
	@DatabaseField(columnName = NUMERO)
	private String numero;
	
	@DatabaseField(columnName = BARRIO_ID)
	private int barrio_id;
	
	@DatabaseField(columnName = PARROQUIA_ID)
	private int parroquia_id;
	
	@DatabaseField(columnName = CANTON_ID)
	private int canton_id;
	
	@DatabaseField(columnName = SECTOR_ID)
	private int sector_id;
	
	@DatabaseField(columnName = VENDEDOR_ID)
	private String vendedor_id;
	
	@DatabaseField(columnName = ACTIVO)
	private String activo;
	
	@DatabaseField(columnName = DIRECCION_COMPLETA)
	private String direccion_completa;
	
	@DatabaseField(columnName = NUMFAC)
	private String numFac;
		
	/**
	 * Local status code. 0 is set on creation; isSaved, isClosed and isDevolution read 1, 2 and 3.
	 * UpdateData does not touch it.
	 */
	@DatabaseField(columnName = MOVILSTATUS)
	private int movil_status;

	/**
	 * Kept as strings exactly as received; getLocation parses them on every call.
	 */
	@DatabaseField(columnName = LATITUD)
	private String latitud;

	@DatabaseField(columnName = LONGITUD)
	private String longitud;
	
	@DatabaseField(columnName = RUTA)
	private String ruta;
	
	@DatabaseField(columnName = DIA)
	private int dia;

	@DatabaseField(columnName = NIVEL4)
	private String nivel4;

	@DatabaseField(columnName = TIPO_CREDITO)
	private String tipo_credito;

	@DatabaseField(columnName = CORREO)
	private String correo;
	
	public Client() {
		// Para que ormlite pueda construir el modelo, no se borra
	}

    /**
     * Reads every field from fixed JSON keys. Some keys differ from the column names:
     * "DireccionCompleta", "nivel_4" and "email". A missing key, or an int field whose value
     * cannot be read as a number, makes the org.json getter throw, and the constructor fails with
     * no object.
     */
    public Client(final JSONObject client) throws Exception {
        this.web_id = client.getInt("id");
        this.tipo_id = client.getInt("tipo_id");
        this.codigo = client.getString("codigo");
        this.propietario = client.getString("propietario");
        this.local = client.getString("local");
        this.telefono1 = client.getString("telefono1");
        this.telefono2 = client.getString("telefono2");
        this.ruc = client.getString("ruc");
        this.calle_principal = client.getString("calle_principal");
        this.calle_secundaria = client.getString("calle_secundaria");
        this.numero = client.getString("numero");
        this.barrio_id = client.getInt("barrio_id");
        this.parroquia_id = client.getInt("parroquia_id");
        this.canton_id = client.getInt("canton_id");
        this.sector_id = client.getInt("sector_id");
        this.vendedor_id = client.getString("vendedor_id");
        this.activo = client.getString("activo");
        this.direccion_completa = client.getString("DireccionCompleta");
        this.latitud = client.getString("latitud");
        this.longitud = client.getString("longitud");
        // A customer built from server data always starts at status 0, whatever its local history
        // was.
        this.movil_status = 0;
        this.ruta = client.getString("ruta");
        this.dia = client.getInt("dia");
        this.nivel4 = client.getString("nivel_4");
        this.tipo_credito = client.getString("tipo_credito");
        // Reads "email" twice. If TextHelper.isEmptyData reports it as empty, the field becomes an
        // empty string; otherwise the value is stored as received.
        this.correo = !TextHelper.isEmptyData(client.getString("email"))?client.getString("email"):"";
        // The invoice number always starts blank here. It is filled later only through setNumFac.
        this.numFac = "";
    }

    /**
     * Overwrites the server-supplied fields of an existing row with the same JSON keys as the
     * constructor. It leaves id, web_id and movil_status untouched, so the local key and local
     * status survive a refresh. numFac is cleared again. The fields are assigned one by one, so if
     * a getter throws partway through, the fields before it already hold new values and the rest
     * keep their old ones.
     */
    public void UpdateData(final JSONObject client) throws Exception{
        this.tipo_id = client.getInt("tipo_id");
        this.codigo = client.getString("codigo");
        this.propietario = client.getString("propietario");
        this.local = client.getString("local");
        this.telefono1 = client.getString("telefono1");
        this.telefono2 = client.getString("telefono2");
        this.ruc = client.getString("ruc");
        this.calle_principal = client.getString("calle_principal");
        this.calle_secundaria = client.getString("calle_secundaria");
        this.numero = client.getString("numero");
        this.barrio_id = client.getInt("barrio_id");
        this.parroquia_id = client.getInt("parroquia_id");
        this.canton_id = client.getInt("canton_id");
        this.sector_id = client.getInt("sector_id");
        this.vendedor_id = client.getString("vendedor_id");
        this.activo = client.getString("activo");
        this.direccion_completa = client.getString("DireccionCompleta");
        this.latitud = client.getString("latitud");
        this.longitud = client.getString("longitud");
        this.ruta = client.getString("ruta");
        this.dia = client.getInt("dia");
        this.nivel4 = client.getString("nivel_4");
        this.tipo_credito = client.getString("tipo_credito");
        this.correo = !TextHelper.isEmptyData(client.getString("email"))?client.getString("email"):"";
        this.numFac = "";
    }
	
	/**
	 * Positional variant without barrio, parroquia, canton and sector ids, which stay 0. It also
	 * leaves vendedor_id, activo, ruta, nivel4, tipo_credito and correo null and dia 0.
	 */
	public Client(final int web_id, final int tipo_id, final String codigo, final String propietario, final String local, final String telefono1, final String telefono2, final String ruc,
			final String calle_principal, final String calle_secundaria, final String numero, final String direccion_completa, String latitud, String longitud) {
		this.web_id = web_id;
		this.tipo_id = tipo_id;
		this.codigo = codigo;
		this.propietario = propietario;
		this.local = local;
		this.telefono1 = telefono1;
		this.telefono2 = telefono2;
		this.ruc = ruc;
		this.calle_principal = calle_principal;
		this.calle_secundaria = calle_secundaria;
		this.numero = numero;
		this.direccion_completa = direccion_completa;
		this.movil_status = 0;
		this.latitud = latitud;
		this.longitud = longitud;
		this.numFac = "";
	}
	/**
	 * The only constructor that sets the local id itself. It fills every location id but leaves
	 * latitud and longitud null, so getLocation on such an object throws until coordinates are
	 * set.
	 */
	public Client(final int id, final int web_id, final int tipo_id, final String codigo, final String propietario, final String local, final String telefono1, final String telefono2, final String ruc,
			final String calle_principal, final String calle_secundaria, final String numero, final int barrio_id, final int parroquia_id, final int canton_id,
			final int sector_id, final String vendedor_id, final String activo, final String direccion_completa) {
		this.id = id;
		this.web_id = web_id;
		this.tipo_id = tipo_id;
		this.codigo = codigo;
		this.propietario = propietario;
		this.local = local;
		this.telefono1 = telefono1;
		this.telefono2 = telefono2;
		this.ruc = ruc;
		this.calle_principal = calle_principal;
		this.calle_secundaria = calle_secundaria;
		this.numero = numero;
		this.barrio_id = barrio_id;
		this.parroquia_id = parroquia_id;
		this.canton_id = canton_id;
		this.sector_id = sector_id;
		this.vendedor_id = vendedor_id;
		this.activo = activo;
		this.direccion_completa = direccion_completa;
		this.numFac = "";
	}
	
	/**
	 * The widest positional variant: it includes route, day, nivel4, credit type and email. It
	 * still leaves the barrio, parroquia, canton and sector ids at 0 and vendedor_id and activo
	 * null.
	 */
	public Client(final int web_id, final int tipo_id, final String codigo, final String propietario, final String local, final String telefono1, final String telefono2, final String ruc,
			final String calle_principal, final String calle_secundaria, final String numero, final String direccion_completa, final String latitud, final String longitud, final String ruta,
			int dia, String nivel4, String tipo_credito, final String correo) {
		this.web_id = web_id;
		this.tipo_id = tipo_id;
		this.codigo = codigo;
		this.propietario = propietario;
		this.local = local;
		this.telefono1 = telefono1;
		this.telefono2 = telefono2;
		this.ruc = ruc;
		this.calle_principal = calle_principal;
		this.calle_secundaria = calle_secundaria;
		this.numero = numero;
		this.direccion_completa = direccion_completa;
		this.latitud = latitud;
		this.longitud = longitud;
		this.movil_status = 0;
		this.ruta = ruta;
		this.dia = dia;
		this.nivel4 = nivel4;
		this.tipo_credito = tipo_credito;
		this.correo = correo;
		this.numFac = "";
	}

	/**
	 * numFac and correo are not included in this text.
	 */
	@Override
	public String toString() {
		return "Client{" +
				"id=" + id +
				", web_id=" + web_id +
				", tipo_id=" + tipo_id +
				", codigo='" + codigo + '\'' +
				", propietario='" + propietario + '\'' +
				", local='" + local + '\'' +
				", telefono1='" + telefono1 + '\'' +
				", telefono2='" + telefono2 + '\'' +
				", ruc='" + ruc + '\'' +
				", calle_principal='" + calle_principal + '\'' +
				", calle_secundaria='" + calle_secundaria + '\'' +
				", numero='" + numero + '\'' +
				", barrio_id=" + barrio_id +
				", parroquia_id=" + parroquia_id +
				", canton_id=" + canton_id +
				", sector_id=" + sector_id +
				", vendedor_id='" + vendedor_id + '\'' +
				", activo='" + activo + '\'' +
				", direccion_completa='" + direccion_completa + '\'' +
				", latitud='" + latitud + '\'' +
				", longitud='" + longitud + '\'' +
				", movil_status=" + movil_status +
				", ruta='" + ruta + '\'' +
				", dia=" + dia +
				", nivel4='" + nivel4 + '\'' +
				", tipo_credito='" + tipo_credito + '\'' +
				'}';
	}

	public int getId() {
		return id;
	}

	public int getWebId() {
		return web_id;
	}

	public void setWebId(final int web_id) {
		this.web_id = web_id;
	}

	public int getTipoId() {
		return tipo_id;
	}

	public void setTipoId(final int tipo_id) {
		this.tipo_id = tipo_id;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(final String codigo) {
		this.codigo = codigo;
	}

	public String getPropietario() {
		return propietario;
	}

	public void setPropietario(final String propietario) {
		this.propietario = propietario;
	}

	public String getLocal() {
		return local;
	}

	public void setLocal(final String local) {
		this.local = local;
	}

	public String getTelefono1() {
		return telefono1;
	}

	public void setTelefono1(final String telefono1) {
		this.telefono1 = telefono1;
	}

	public String getTelefono2() {
		return telefono2;
	}

	public void setTelefono2(final String telefono2) {
		this.telefono2 = telefono2;
	}

	public String getRuc() {
		return ruc;
	}

	public void setRuc(final String ruc) {
		this.ruc = ruc;
	}

	public String getCallePrincipal() {
		return calle_principal;
	}

	public void setCallePrincipal(final String calle_principal) {
		this.calle_principal = calle_principal;
	}

	public String getCalleSecundaria() {
		return calle_secundaria;
	}

	public void setCalleSecundaria(final String calle_secundaria) {
		this.calle_secundaria = calle_secundaria;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(final String numero) {
		this.numero = numero;
	}

	public int getBarrio_id() {
		return barrio_id;
	}

	public void setBarrioId(final int barrio_id) {
		this.barrio_id = barrio_id;
	}
	
	public int getParroquiaId() {
		return parroquia_id;
	}

	public void setParroquiaId(final int parroquia_id) {
		this.parroquia_id = parroquia_id;
	}

	public int getCantonId() {
		return canton_id;
	}

	public void setCantonId(final int canton_id) {
		this.canton_id = canton_id;
	}

	public int getSectorId() {
		return sector_id;
	}

	public void setSectorId(final int sector_id) {
		this.sector_id = sector_id;
	}

	public String getVendedorId() {
		return vendedor_id;
	}

	public void setVendedorId(final String vendedor_id) {
		this.vendedor_id = vendedor_id;
	}

	public String getActivo() {
		return activo;
	}

	public void setActivo(final String activo) {
		this.activo = activo;
	}

	public String getDireccionCompleta() {
		return direccion_completa;
	}

	public void setDireccionCompleta(final String direccion_completa) {
		this.direccion_completa = direccion_completa;
	}

	public int getMovilStatus() {
		return movil_status;
	}

	public void setMovilStatus(final int movil_status) {
		this.movil_status = movil_status;
	}

	/**
	 * The three status checks compare against different values, so at most one of them is true.
	 * Status 0 makes all three false.
	 */
	public boolean isSaved() {
		return movil_status == 1;
	}

	public boolean isClosed() {
		return movil_status == 2;
	}

	public boolean isDevolution() {
		return movil_status == 3;
	}

	public String getLongitud() {
		return longitud;
	}

	public void setLongitud(final String longitud) {
		this.longitud = longitud;
	}

	public String getLatitud() {
		return latitud;
	}

	public void setLatitud(final String latitud) {
		this.latitud = latitud;
	}

	/**
	 * Parses both strings on each call. A null value throws NullPointerException and non-numeric
	 * text throws NumberFormatException. For example, "-0.18" and "-78.47" give GeoPoint(-0.18,
	 * -78.47).
	 */
	public GeoPoint getLocation() {
		double latitude = Double.parseDouble(latitud);
		double longitude = Double.parseDouble(longitud);
		
		return new GeoPoint(latitude, longitude);
	}

	public String getRuta() {
		return ruta;
	}

	public void setRuta(String ruta) {
		this.ruta = ruta;
	}

	public int getDia() {
		return dia;
	}

	public void setDia(int dia) {
		this.dia = dia;
	}

	public String getNivel4() {
		return nivel4;
	}

	public void setNivel4(String nivel4) {
		this.nivel4 = nivel4;
	}

	public String getTipoCredito() {
		return tipo_credito;
	}

	public void setTipoCredito(String tipo_credito) {
		this.tipo_credito = tipo_credito;
	}

	public String getCorreo() {
		return correo;
	}

	public void setCorreo(String correo) {
		this.correo = correo;
	}

	/**
	 * Every constructor except the no-argument one, and UpdateData, set this to an empty string.
	 * This setter is the only way in this class to give it a value.
	 */
	public String getNumFac() {
		return numFac;
	}

	public void setNumFac(final String numFac) {
		this.numFac = numFac;
	}

}
