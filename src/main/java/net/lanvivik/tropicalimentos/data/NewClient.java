/*
 * Maps one row of the "new_client" table through ORMLite, holding a client's contact details,
 * address parts, coordinates, route data and a mobile status counter. The full constructor fills
 * every descriptive field and sets the status to 0, while the no-argument one leaves everything at
 * defaults for ORMLite to fill from a stored row. setNextStatus moves the status from 0 to 1 and
 * esFinalizada reports whether it is 1, while setMovilStatus writes any value directly.
 * getSenderType tags instances as "NewClient" for code handling ISenderData objects.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.lanvivik.tropicalimentos.interfaces.ISenderData;

@DatabaseTable(tableName = "new_client")
public class NewClient implements Serializable , ISenderData {

    private static final long serialVersionUID = 7696489891781491388L;
    /**
     * These constants mirror the columnName values in the annotations below for use in queries;
     * each pair has to change together.
     */
    public static final String CODIGO = "codigo";
    public static final String PROPIETARIO = "propietario";
    public static final String LOCAL = "local";
    public static final String TELEFONO1 = "telefono1";
    public static final String TELEFONO2 = "telefono2";
    public static final String RUC = "ruc";
    public static final String CALLE_PRINCIPAL = "calle_principal";
    public static final String CALLE_SECUNDARIA = "calle_secundaria";
    public static final String NUMERO = "numero";
    public static final String LATITUD = "latitud";
    public static final String LONGITUD = "longitud";
    public static final String RUTA = "ruta";
    public static final String DIA = "dia";
    public static final String NIVEL4 = "nivel4";
    public static final String TIPO_CREDITO = "tipo_credito";
    public static final String MOVILSTATUS = "MOVILSTATUS";


    /**
     * Stays 0 on new objects until the database assigns it on insert through generatedId.
     */
    @DatabaseField(columnName = "id" , generatedId = true)
    public int id;

    @DatabaseField(columnName = "codigo")
    private String codigo;

    @DatabaseField(columnName = "propietario")
    private String propietario;

    @DatabaseField(columnName = "local")
    private String local;

    @DatabaseField(columnName = "telefono1")
    private String telefono1;

    @DatabaseField(columnName = "telefono2")
    private String telefono2;

    @DatabaseField(columnName = "ruc")
    private String ruc;

    @DatabaseField(columnName = "calle_principal")
    private String calle_principal;

    @DatabaseField(columnName = "calle_secundaria")
    private String calle_secundaria;

    @DatabaseField(columnName = "numero")
    private String numero;

    /**
     * Coordinates here are float, while Maestro stores double, so copying a double coordinate into
     * these fields narrows it to float precision, roughly seven significant digits.
     */
    @DatabaseField(columnName = "latitud")
    private float latitud;

    @DatabaseField(columnName = "longitud")
    private float longitud;

    @DatabaseField(columnName = "ruta")
    private String ruta;

    @DatabaseField(columnName = "dia")
    private int dia;

    @DatabaseField(columnName = "nivel4")
    private String nivel4;

    @DatabaseField(columnName = "tipo_credito")
    private String tipo_credito;

    /**
     * The column name is upper case, matching the MOVILSTATUS constant rather than the field name,
     * so queries must use the constant and not "movil_status".
     */
    @DatabaseField(columnName = "MOVILSTATUS")
    private int movil_status;


    /**
     * ORMLite needs this constructor to create instances when reading rows; all fields start at
     * Java defaults, so strings are null and movil_status is 0.
     */
    public NewClient(){
    }

    /**
     * Every client built here starts at status 0, so setNextStatus can later move it to 1; id
     * stays 0 until insert.
     */
    public NewClient(String codigo, String propietario, String local, String telefono1, String telefono2, String ruc, String calle_principal, String calle_secundaria, String numero, float latitud, float longitud, String ruta, int dia, String nivel4, String tipo_credito) {
        this.codigo = codigo;
        this.propietario = propietario;
        this.local = local;
        this.telefono1 = telefono1;
        this.telefono2 = telefono2;
        this.ruc = ruc;
        this.calle_principal = calle_principal;
        this.calle_secundaria = calle_secundaria;
        this.numero = numero;
        this.latitud = latitud;
        this.longitud = longitud;
        this.ruta = ruta;
        this.dia = dia;
        this.nivel4 = nivel4;
        this.tipo_credito = tipo_credito;
        this.movil_status = 0;
    }

    /**
     * Lists every stored field, with the float coordinates wrapped in quotes like the string
     * fields.
     */
    @Override
    public String toString() {
        return "NewClient{" +
                "id=" + id +
                ", codigo='" + codigo + '\'' +
                ", propietario='" + propietario + '\'' +
                ", local='" + local + '\'' +
                ", telefono1='" + telefono1 + '\'' +
                ", telefono2='" + telefono2 + '\'' +
                ", ruc='" + ruc + '\'' +
                ", calle_principal='" + calle_principal + '\'' +
                ", calle_secundaria='" + calle_secundaria + '\'' +
                ", numero='" + numero + '\'' +
                ", latitud='" + latitud + '\'' +
                ", longitud='" + longitud + '\'' +
                ", ruta='" + ruta + '\'' +
                ", dia=" + dia +
                ", nivel4='" + nivel4 + '\'' +
                ", tipo_credito='" + tipo_credito + '\'' +
                ", movil_status=" + movil_status +
                '}';
    }

    public int getId() {
        return id;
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

    public String getLocal() {
        return local;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    public String getTelefono1() {
        return telefono1;
    }

    public void setTelefono1(String telefono1) {
        this.telefono1 = telefono1;
    }

    public String getTelefono2() {
        return telefono2;
    }

    public void setTelefono2(String telefono2) {
        this.telefono2 = telefono2;
    }

    public String getRuc() {
        return ruc;
    }

    public void setRuc(String ruc) {
        this.ruc = ruc;
    }

    public String getCallePrincipal() {
        return calle_principal;
    }

    public void setCallePrincipal(String calle_principal) {
        this.calle_principal = calle_principal;
    }

    public String getCalleSecundaria() {
        return calle_secundaria;
    }

    public void setCalleSecundaria(String calle_secundaria) {
        this.calle_secundaria = calle_secundaria;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public float getLatitud() {
        return latitud;
    }

    public void setLatitud(float latitud) {
        this.latitud = latitud;
    }

    public float getLongitud() {
        return longitud;
    }

    public void setLongitud(float longitud) {
        this.longitud = longitud;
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

    public int getMovilStatus() {
        return movil_status;
    }

    /**
     * Writes any value without the 0-to-1 rule of setNextStatus, so a caller can set values that
     * esFinalizada treats as not finished.
     */
    public void setMovilStatus(int movil_status) {
        this.movil_status = movil_status;
    }

    /**
     * Moves the status from 0 to 1 only; a client at 1 or at any other value is unchanged, so
     * repeated calls are harmless.
     */
    @SuppressWarnings("ALL")
    public void setNextStatus(){
        if(movil_status == 0)
            movil_status = 1;
    }

    /**
     * True only when the status is 1; a client fresh from the constructor, at 0, reads false until
     * setNextStatus runs.
     */
    public boolean esFinalizada()
    {
        return movil_status == 1;
    }

    /**
     * Fixed tag identifying this class to code that works through ISenderData.
     */
    @Override
    public String getSenderType() {
        return "NewClient";
    }
}
