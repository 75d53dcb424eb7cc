/*
 * Maps one row of the detalle_motivo table. Each row records, for a client, a motivo text, a date
 * kept as a string, latitude and longitude, a status number and a UUID. The class is Serializable
 * and implements ISenderData, reporting a fixed type name through getSenderType. The status moves
 * only from 0 to 1 through setNextStatus, and esFinalizada returns true only once it is 1.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.lanvivik.tropicalimentos.interfaces.ISenderData;

@DatabaseTable(tableName = "detalle_motivo")
public class DetalleMotivo implements Serializable,ISenderData {
    /**
     * Column names shared with the annotations; the Java field movil_status is stored under the
     * column movilStatus.
     */
    public static final String CLIENTE_ID = "cliente_id";
    public static final String MOTIVO = "motivo";
    public static final String FECHA = "fecha";
    public static final String LATITUD = "latitud";
    public static final String LONGITUD = "longitud";
    public static final String MOVILSTATUS = "movilStatus";
    public static final String UUID = "uuid";

    /**
     * A fixed value, so serialized objects stay readable after changes to the class as long as the
     * fields remain compatible.
     */
    private static final long serialVersionUID = -8537677404477064154L;

    /**
     * Generated by the database on insert; 0 until then.
     */
    @DatabaseField(columnName = "id",generatedId = true)
    public int id;
    @DatabaseField(columnName = CLIENTE_ID)
    private int cliente_id;
    @DatabaseField(columnName = MOTIVO)
    private String motivo;
    @DatabaseField(columnName = FECHA)
    private String fecha;
    @DatabaseField(columnName = LATITUD)
    private double latitud;
    @DatabaseField(columnName = LONGITUD)
    private double longitud;
    @DatabaseField(columnName = MOVILSTATUS)
    private int movil_status;
    @DatabaseField(columnName = UUID)
    private String uuid;

    /**
     * Used by ORMLite when loading rows. Unlike the other constructor it leaves uuid null, so
     * loaded objects take their uuid from the stored column.
     */
    public DetalleMotivo() {
    }

    public DetalleMotivo(int cliente_id, String motivo, String fecha, double latitud, double longitud, int movil_status) {
        this.cliente_id = cliente_id;
        this.motivo = motivo;
        this.fecha = fecha;
        this.latitud = latitud;
        this.longitud = longitud;
        this.movil_status = movil_status;
        // Each object built here gets a new random UUID, so two records with identical data still
        // carry different identifiers.
        this.uuid = java.util.UUID.randomUUID().toString();
    }

    @Override
    public String toString() {
        return "DetalleMotivo{" +
                "id=" + id +
                ", cliente_id=" + cliente_id +
                ", motivo='" + motivo + '\'' +
                ", fecha='" + fecha + '\'' +
                ", latitud=" + latitud +
                ", longitud=" + longitud +
                ", uuid='" + uuid + '\'' +
                ", movil_status=" + movil_status +
                '}';
    }

    public int getId() {
        return id;
    }

    public int getClienteId() {
        return cliente_id;
    }

    public void setClienteId(int cliente_id) {
        this.cliente_id = cliente_id;
    }

    public String getMotivo() {
        return motivo;
    }

    public void setMotivo(String motivo) {
        this.motivo = motivo;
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
     * Moves status 0 to 1; any other value, including 1, is left as is, so calling it twice has
     * the same effect as calling it once.
     */
    public void setNextStatus(){
        if(this.movil_status==0){
            this.movil_status=1;
        }
    }

    /**
     * Returns true only when the status is exactly 1; 0 and every other value give false.
     */
    public boolean esFinalizada(){
        if(this.movil_status==1){
            return true;
        }
        return false;
    }

    /**
     * Returns the constant type name this class reports through ISenderData.
     */
    @Override
    public String getSenderType() {
        return "DetalleMotivo";
    }
}
