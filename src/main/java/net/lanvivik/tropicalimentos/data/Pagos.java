/*
 * Maps one payment row of the "pagos" table through ORMLite and implements ISenderData with the
 * tag "Pagos". The two constructors set the kind of payment: one links it to a facturaWebId and
 * marks autoventa false, the other links it to an order uuid and marks autoventa true with
 * facturaWebId 0. Both start movilStatus at 0, and setNextStatus steps it through 0, 1 and 2,
 * while esFinalizada reports true only at 1.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import net.lanvivik.tropicalimentos.interfaces.ISenderData;

@DatabaseTable(tableName = "pagos")
public class Pagos implements Serializable , ISenderData {

    private static final long serialVersionUID = -3451559405558332743L;

    /**
     * The constants repeat the column names from the annotations for use in queries, so a constant
     * and its annotation must change together.
     */
    public static final String FACTURAWEBID = "facturaWebId";
    public static final String VALOR = "valor";
    public static final String TIPO = "tipo";
    public static final String NUMERO = "numero";
    public static final String FECHACHEQUE = "fechaCheque";
    public static final String MOVILSTATUS = "movilStatus";
    public static final String UUIDORDEN = "uuidOrden";
    public static final String AUTOVENTA = "autoventa";
    public static final String FECHAPAGO = "fechaPago";

    @DatabaseField(columnName = "id" , generatedId = true)
    public int id;

    @DatabaseField(columnName = "facturaWebId")
    private int facturaWebId;

    /**
     * The amount is a binary float, not an exact decimal like Maestro's BigDecimal totals; for
     * example, 0.1 is held as a nearby value.
     */
    @DatabaseField(columnName = "valor")
    private float valor;

    @DatabaseField(columnName = "tipo")
    private String tipo;

    @DatabaseField(columnName = "numero")
    private int numero;

    @DatabaseField(columnName = "fechaCheque")
    private String fechaCheque;

    @DatabaseField(columnName = "movilStatus")
    private int movilStatus;

    @DatabaseField(columnName = "uuidOrden")
    private String uuidOrden;

    @DatabaseField(columnName = "autoventa")
    private boolean autoventa;

    @DatabaseField(columnName = "fechaPago")
    private String fechaPago;

    public Pagos(){}

    /**
     * Builds a payment tied to facturaWebId; uuidOrden stays null and autoventa is false, which is
     * how this kind differs from the order-linked one.
     */
    public Pagos(int facturaWebId, float valor, String tipo, int numero, String fechaCheque,String fechaPago){
        this.facturaWebId = facturaWebId;
        this.valor = valor;
        this.tipo = tipo;
        this.numero = numero;
        this.fechaCheque = fechaCheque;
        this.movilStatus = 0;
        this.autoventa = false;
        this.fechaPago = fechaPago;
    }

    /**
     * Builds an order-linked payment with facturaWebId 0 and autoventa true. Example: new
     * Pagos(50f, tipo, 12, fechaCheque, uuid, fechaPago) stores valor 50.0 with uuidOrden set and
     * no invoice id.
     */
    public Pagos(float valor, String tipo, int numero, String fechaCheque,String uuidOrden,String fechaPago){
        this.facturaWebId = 0;
        this.valor = valor;
        this.tipo = tipo;
        this.numero = numero;
        this.fechaCheque = fechaCheque;
        this.movilStatus = 0;
        this.uuidOrden = uuidOrden;
        this.autoventa = true;
        this.fechaPago = fechaPago;
    }

    @Override
    public String toString() {
        return "Pagos{" +
                "id=" + id +
                ", facturaWebId=" + facturaWebId +
                ", valor=" + valor +
                ", tipo='" + tipo + '\'' +
                ", numero=" + numero +
                ", fechaCheque='" + fechaCheque + '\'' +
                ", uuidOrden='" + uuidOrden + '\'' +
                ", autoventa=" + autoventa +
                ", fechaPago=" + fechaPago +
                ", movilStatus=" + movilStatus +
                '}';
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFacturaWebId() {
        return facturaWebId;
    }

    public void setFacturaWebId(int facturaWebId) {
        this.facturaWebId = facturaWebId;
    }

    public float getValor() {
        return valor;
    }

    public void setValor(float valor) {
        this.valor = valor;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public String getFechaCheque() {
        return fechaCheque;
    }

    public void setFechaCheque(String fechaCheque) {
        this.fechaCheque = fechaCheque;
    }

    public int getMovilStatus() {
        return movilStatus;
    }

    public void setMovilStatus(int movilStatus) {
        this.movilStatus = movilStatus;
    }

    /**
     * Steps movilStatus from 0 to 1 and from 1 to 2; any other value, whether 2 and above or
     * negative, falls through the switch unchanged. Example: three calls starting from 0 give 1,
     * then 2, then 2.
     */
    @SuppressWarnings("ALL")
    public void setNextStatus(){
        switch (this.movilStatus){
            case 0:
                this.movilStatus = 1;
                break;
            case 1:
                this.movilStatus = 2;
                break;
        }
    }

    /**
     * True only at status 1, so a payment at 0, or one advanced to 2 by setNextStatus, returns
     * false.
     */
    public boolean esFinalizada()
    {
        return this.movilStatus == 1;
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

    public String getFechaPago() {
        return fechaPago;
    }

    public void setFechaPago(String fechaPago) {
        this.fechaPago = fechaPago;
    }

    @Override
    public String getSenderType() {
        return "Pagos";
    }
}
