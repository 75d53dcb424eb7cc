/*
 * Maps one row of the "maestro" table through ORMLite annotations, holding a client id, subtotal
 * and total amounts, coordinates, a UUID string, two flags and a mobile status counter. Each
 * constructor fills uuid, either with a random UUID or with one passed in, so every object carries
 * an identifier before the database assigns the numeric id on insert. The status moves forward
 * only from 0 to 1 through setNextStatus, and esFinalizada reads it back, while setMovilStatus can
 * still write any value directly. getSenderType tags instances as "Maestro" for code handling
 * ISenderData objects.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.math.BigDecimal;

import net.lanvivik.tropicalimentos.interfaces.ISenderData;

@DatabaseTable(tableName = "maestro")
public class Maestro implements Serializable , ISenderData {

    /**
     * A fixed serialVersionUID keeps earlier serialized instances readable while the field set
     * stays compatible; changing it makes those serialized forms unreadable.
     */
    private static final long serialVersionUID = 5218847877321069659L;
    /**
     * Each public constant repeats a columnName from the annotations below, so queries can name
     * columns without string literals; renaming a column means changing both the constant and its
     * annotation.
     */
    public static final String FECHA = "fecha";
    public static final String CLIENTE_ID = "cliente_id";
    public static final String SUBTOTAL = "subtotal";
    public static final String TOTAL = "total";
    public static final String LATITUD = "latitud";
    public static final String LONGITUD = "longitud";
    public static final String MOVIL_STATUS = "movil_status";
    public static final String UUID = "uuid";
    public static final String IMPRESION = "impresion";
    public static final String DEVOLUTION = "devolution";
    public static final String NUMEROFACTURA = "numeroFactura";
    public static final String OBSERVACION = "observacion";




    /**
     * Stays 0 on new objects because generatedId lets the database assign the value on insert, so
     * code must not rely on it before the row exists.
     */
    @DatabaseField(columnName = "id" , generatedId = true)
    public int id;

    @DatabaseField(columnName = "uuid")
    private String uuid;

    @DatabaseField(columnName = "fecha")
    private String fecha;

    @DatabaseField(columnName = "cliente_id")
    private int cliente_id;

    @DatabaseField(columnName = "subtotal")
    private BigDecimal subtotal;

    @DatabaseField(columnName = "total")
    private BigDecimal total;

    @DatabaseField(columnName = "latitud")
    private double latitud;

    @DatabaseField(columnName = "longitud")
    private double longitud;

    @DatabaseField(columnName = "movil_status")
    private int movil_status;

    @DatabaseField(columnName = "impresion")
    private boolean impresion;

    @DatabaseField(columnName = "devolution")
    private boolean devolution;

    @DatabaseField(columnName = "numeroFactura")
    private String numeroFactura;

    @DatabaseField(columnName = "observacion")
    private String observacion;

    /**
     * ORMLite creates rows through this no-argument constructor and then sets the stored columns,
     * so the random UUID made here is replaced by the saved uuid when a row is read back.
     */
    public Maestro(){
        this.uuid = java.util.UUID.randomUUID().toString();
    }

    /**
     * Creates a new record with a fresh random UUID; impresion always starts false whatever the
     * caller has, and id stays 0 until insert.
     */
    @SuppressWarnings("ALL")
    public Maestro(String fecha, int cliente_id, BigDecimal subtotal, BigDecimal total, double latitud, double longitud, int movil_status,boolean devolution,String numeroFactura,String observacion) {
        this.fecha = fecha;
        this.cliente_id = cliente_id;
        this.subtotal = subtotal;
        this.total = total;
        this.latitud = latitud;
        this.longitud = longitud;
        this.movil_status = movil_status;
        this.uuid = java.util.UUID.randomUUID().toString();
        this.impresion = false;
        this.devolution = devolution;
        this.numeroFactura = numeroFactura;
        this.observacion = observacion;
    }

    /**
     * Works like the previous constructor but keeps the caller's uuid, so a record can reuse an
     * identifier it already has; impresion is still forced to false.
     */
    @SuppressWarnings("ALL")
    public Maestro(String uuid, String fecha, int cliente_id, BigDecimal subtotal, BigDecimal total, double latitud, double longitud, int movil_status,boolean devolution,String numeroFactura,String observacion) {
        this.fecha = fecha;
        this.cliente_id = cliente_id;
        this.subtotal = subtotal;
        this.total = total;
        this.latitud = latitud;
        this.longitud = longitud;
        this.movil_status = movil_status;
        this.uuid = uuid;
        this.impresion = false;
        this.devolution = devolution;
        this.numeroFactura = numeroFactura;
        this.observacion = observacion;
    }

    @Override
    public String toString() {
        return "Maestro{" +
                "id=" + id +
                ", fecha='" + fecha + '\'' +
                ", cliente_id=" + cliente_id +
                ", subtotal=" + subtotal +
                ", total=" + total +
                ", latitud=" + latitud +
                ", longitud=" + longitud +
                ", uuid='" + uuid + '\'' +
                ", impresion=" + impresion +
                ", devolution=" + devolution +
                ", numeroFactura='" + numeroFactura + '\'' +
                ", movil_status=" + movil_status +
                '}';
    }

    public int getId() {
        return id;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public int getClienteId() {
        return cliente_id;
    }

    public void setClienteId(int cliente_id) {
        this.cliente_id = cliente_id;
    }

    public BigDecimal getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(BigDecimal subtotal) {
        this.subtotal = subtotal;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    public int getMovilStatus() {
        return movil_status;
    }

    public void setMovilStatus(int movil_status) {
        this.movil_status = movil_status;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Advances the status only from 0 to 1; any other value, including 1, is left alone, so a
     * second call changes nothing. Example: 0 becomes 1, and 1 stays 1.
     */
    @SuppressWarnings("ALL")
    public void setNextStatus(){
        if(movil_status == 0)
            movil_status = 1;
    }

    /**
     * True only when the status equals 1, the value setNextStatus produces; 0, or any other value
     * written through setMovilStatus, reads as false.
     */
    public boolean esFinalizada()
    {
        return movil_status == 1;
    }

    public boolean isImpresion() {
        return impresion;
    }

    public void setImpresion(boolean impresion) {
        this.impresion = impresion;
    }

    public boolean isDevolution() {
        return devolution;
    }

    public void setDevolution(boolean devolution) {
        this.devolution = devolution;
    }

    public String getNumeroFactura() {
        return numeroFactura;
    }

    public void setNumeroFactura(String numeroFactura) {
        this.numeroFactura = numeroFactura;
    }

    public String getObservacion() {
        return observacion;
    }

    public void setObservacion(String observacion) {
        this.observacion = observacion;
    }

    /**
     * Fixed tag that ISenderData callers can use to tell this type apart from NewClient and Pagos,
     * which return their own class names.
     */
    @Override
    public String getSenderType() {
        return "Maestro";
    }
}
