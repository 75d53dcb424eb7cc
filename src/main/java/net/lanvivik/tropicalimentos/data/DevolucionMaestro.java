/*
 * Represents the header of a product return as an ORMLite row in devolucion_maestro: client id,
 * date string, latitude and longitude, a random UUID and a mobile status. setNextStatus moves the
 * status from 0 to 1, esFinalizada treats 1 as finished, and setMovilStatus writes any value
 * directly, bypassing that rule. It implements ISenderData, and getSenderType returns the fixed
 * label "DevolucionMaestro".
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.lanvivik.tropicalimentos.interfaces.ISenderData;

@DatabaseTable(tableName = "devolucion_maestro")
public class DevolucionMaestro implements Serializable, ISenderData {

    private static final long serialVersionUID = -1771182693593038607L;
    @DatabaseField(columnName = "id", generatedId = true)
    public int id;
    @DatabaseField(columnName = "cliente_id")
    private int cliente_id;
    @DatabaseField(columnName = "fecha")
    private String fecha;
    @DatabaseField(columnName = "latitud")
    private double latitud;
    @DatabaseField(columnName = "longitud")
    private double longitud;
    @DatabaseField(columnName = "uuid")
    private String uuid;
    @DatabaseField(columnName = "movil_status")
    private int movil_status;

    public DevolucionMaestro() {

    }

    /**
     * Each call draws a fresh random UUID, so two headers built from identical arguments still get
     * different uuid values; the no-arg constructor used by ORMLite leaves uuid to be loaded from
     * the row.
     */
    public DevolucionMaestro(int cliente_id, String fecha, double latitud,
            double longitud, int movilStatus) {
        super();
        this.cliente_id = cliente_id;
        this.fecha = fecha;
        this.latitud = latitud;
        this.longitud = longitud;
        this.movil_status = movilStatus;
        this.uuid = java.util.UUID.randomUUID().toString();

    }

    public int getClienteId() {
        return cliente_id;
    }

    public void setClienteId(int cliente_id) {
        this.cliente_id = cliente_id;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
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

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMovilStatus() {
        return movil_status;
    }

    public void setMovilStatus(int movil_status) {
        this.movil_status = movil_status;
    }

    /**
     * Example: status 0 becomes 1, while 1, or any other value such as 2, is left unchanged, so a
     * second call does nothing.
     */
    public void setNextStatus() {
        // solo se puede pasar de 0 a 1
        if (this.movil_status == 0) {
            this.movil_status = 1;
        }
    }

    /**
     * Returns true only for status 1; 0 and any other value written through setMovilStatus count
     * as not finished.
     */
    public boolean esFinalizada() {
        if (this.movil_status == 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "DevolucionMaestro{" + "id=" + id + ", cliente_id="
                + cliente_id + ", fecha='" + fecha + '\'' + ", latitud="
                + latitud + ", longitud=" + longitud + ", uuid='" + uuid
                + '\'' + ", movil_status=" + movil_status + '}';
    }

    public static final String CLIENTE_ID = "cliente_id";
    public static final String FECHA = "fecha";
    public static final String LATITUD = "latitud";
    public static final String LONGITUD = "longitud";
    public static final String UUID = "uuid";
    public static final String MOVIL_STATUS = "movil_status";

    /**
     * Returns a constant string that does not depend on the instance's fields.
     */
    @Override
    public String getSenderType() {
        return "DevolucionMaestro";
    }

}
