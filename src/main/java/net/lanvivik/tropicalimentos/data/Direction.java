/*
 * Stores a client's address and contact data as an ORMLite row in table direction: direccion,
 * street names, numero, telefono, correo, ruc, local and nombre, linked to a client by clienteId.
 * Both constructors start movilStatus at 0, setNextStatus advances it once to 1, and
 * setMovilStatus writes any value directly. Like DevolucionMaestro, it implements ISenderData and
 * returns the fixed label "Direction" from getSenderType. String constants repeat the column
 * names.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.lanvivik.tropicalimentos.interfaces.ISenderData;

@DatabaseTable(tableName = "direction")
public class Direction implements Serializable, ISenderData {

    private static final long serialVersionUID = -1967999816899318355L;
    /**
     * ORMLite fills this on insert because generatedId is set; setId also writes it directly.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    public int id;
    @DatabaseField(columnName = "direccion")
    private String direccion;
    @DatabaseField(columnName = "clienteId")
    private int clienteId;
    @DatabaseField(columnName = "movilStatus")
    private int movilStatus;
    @DatabaseField(columnName = "nombre")
    private String nombre;
    @DatabaseField(columnName = "local")
    private String local;
    @DatabaseField(columnName = "ruc")
    private String ruc;
    @DatabaseField(columnName = "correo")
    private String correo;
    @DatabaseField(columnName = "callePrincipal")
    private String callePrincipal;
    @DatabaseField(columnName = "calleSecundaria")
    private String calleSecundaria;
    @DatabaseField(columnName = "numero")
    private String numero;
    @DatabaseField(columnName = "telefono")
    private String telefono;

    public Direction() {

    }

    /**
     * Short form: only direccion and clienteId are set, so nombre, local, ruc, correo, both street
     * fields, numero and telefono stay null.
     */
    public Direction(String direccion, int clienteId) {
        super();
        this.direccion = direccion;
        this.clienteId = clienteId;
        this.movilStatus = 0;
    }

    /**
     * Sets every column except id. The int clienteId sits among nine String arguments, and the
     * compiler cannot catch two strings passed in swapped positions, so callers must match the
     * order exactly.
     */
    public Direction(String direccion, String nombre, String local, String ruc,
            int clienteId, String correo, String callePrincipal,
            String calleSecundaria, String numero, String telefono) {
        super();
        this.direccion = direccion;
        this.nombre = nombre;
        this.local = local;
        this.ruc = ruc;
        this.clienteId = clienteId;
        this.movilStatus = 0;
        this.correo = correo;
        this.callePrincipal = callePrincipal;
        this.calleSecundaria = calleSecundaria;
        this.numero = numero;
        this.telefono = telefono;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public int getClienteId() {
        return clienteId;
    }

    public void setClienteId(int clienteId) {
        this.clienteId = clienteId;
    }

    public int getMovilStatus() {
        return movilStatus;
    }

    public void setMovilStatus(int movilStatus) {
        this.movilStatus = movilStatus;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getLocal() {
        return local;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    public String getRuc() {
        return ruc;
    }

    public void setRuc(String ruc) {
        this.ruc = ruc;
    }

    /**
     * Prints only id, direccion, clienteId and movilStatus; the contact fields are left out of the
     * text.
     */
    @Override
    public String toString() {
        return "Direction{" + "id=" + id + ", direccion='" + direccion + '\''
                + ", clienteId=" + clienteId + ", movilStatus=" + movilStatus
                + '}';
    }

    /**
     * Same one-way rule as DevolucionMaestro: 0 becomes 1, any other value stays, so repeated
     * calls leave the status at 1.
     */
    public void setNextStatus() {
        // solo se puede pasar de 0 a 1
        if (this.movilStatus == 0) {
            this.movilStatus = 1;
        }
    }

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public String getCallePrincipal() {
        return callePrincipal;
    }

    public void setCallePrincipal(String callePrincipal) {
        this.callePrincipal = callePrincipal;
    }

    public String getCalleSecundaria() {
        return calleSecundaria;
    }

    public void setCalleSecundaria(String calleSecundaria) {
        this.calleSecundaria = calleSecundaria;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    /**
     * These constants equal the columnName values, including the camel case of clienteId and
     * movilStatus, so query code can name columns without retyping the strings.
     */
    public static final String DIRECCION = "direccion";
    public static final String CLIENTEID = "clienteId";
    public static final String MOVILSTATUS = "movilStatus";
    public static final String NOMBRE = "nombre";
    public static final String LOCAL = "local";
    public static final String RUC = "ruc";
    public static final String CORREO = "correo";
    public static final String CALLEPRINCIPAL = "callePrincipal";
    public static final String CALLESECUNDARIA = "calleSecundaria";
    public static final String NUMERO = "numero";
    public static final String TELEFONO = "telefono";

    /**
     * Returns a constant label that does not depend on the row's contents.
     */
    @Override
    public String getSenderType() {
        return "Direction";
    }
}
