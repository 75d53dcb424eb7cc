/*
 * Maps one row of the auto_order_detail table: a product id and a quantity that belong to an
 * AutoOrderMaster, linked through a foreign key that cannot be null. ORMLite builds instances with
 * the no-argument constructor and fills the fields itself. Application code uses the
 * three-argument constructor, which starts movilStatus at 0. The PRODUCTO, CANTIDAD and
 * MOVILSTATUS constants are the column names, so queries can refer to them without repeating
 * literals.
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "auto_order_detail")
public class AutoOrderDetail implements Serializable {
	private static final long serialVersionUID = -5446162548670647861L;
	public static final String PRODUCTO = "producto";
	public static final String CANTIDAD = "cantidad";
	public static final String MOVILSTATUS = "movilStatus";
	
	/**
	 * Assigned by the database when the row is created, so it stays 0 on a new object until
	 * ORMLite inserts it.
	 */
	@DatabaseField(generatedId = true, columnName = "id")
	public int id;
	
	@DatabaseField(columnName = PRODUCTO)
	private int producto;
	
	@DatabaseField(columnName = CANTIDAD)
	private int cantidad;
	
	@DatabaseField(columnName = MOVILSTATUS)
	private int movilStatus;
	
	/**
	 * Only the master's id is stored in this row. Inserting a detail whose master is null is
	 * rejected by the NOT NULL constraint, so the master must exist and be passed in first.
	 */
	@DatabaseField(foreign = true, canBeNull = false)
	private AutoOrderMaster autoOrderMaster;

	public AutoOrderDetail() {
		// Para que ormlite pueda construir el modelo, no se borra
	}
	
	public AutoOrderDetail(final int producto, final int cantidad, final AutoOrderMaster autoOrderMaster) {
		this.producto = producto;
		this.cantidad = cantidad;
		this.movilStatus = 0;
		this.autoOrderMaster = autoOrderMaster;
	}

	@Override
	public String toString() {
		return "AutoOrderDetail{" +
				"id=" + id +
				", producto=" + producto +
				", cantidad=" + cantidad +
				", movilStatus=" + movilStatus +
				'}';
	}

	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public int getProducto() {
		return producto;
	}

	public void setProducto(final int producto) {
		this.producto = producto;
	}

	public int getCantidad() {
		return cantidad;
	}

	public void setCantidad(final int cantidad) {
		this.cantidad = cantidad;
	}

	public int getMovilStatus() {
		return movilStatus;
	}

	public void setMovilStatus(final int movilStatus) {
		this.movilStatus = movilStatus;
	}

	public AutoOrderMaster getAutoOrderMaster() {
		return autoOrderMaster;
	}

	public void setAutoOrderMaster(final AutoOrderMaster autoOrderMaster) {
		this.autoOrderMaster = autoOrderMaster;
	}
}
