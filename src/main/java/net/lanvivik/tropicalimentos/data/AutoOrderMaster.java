/*
 * Maps the header row of the auto_order_master table: a date, a status counter and a random UUID.
 * Its detail rows are reached through a foreign collection built from AutoOrderDetail's foreign
 * key back to this class. As an ISenderData it reports the fixed sender type "AutoOrderMaster".
 */
package net.lanvivik.tropicalimentos.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

import net.lanvivik.tropicalimentos.interfaces.ISenderData;

@DatabaseTable(tableName = "auto_order_master")
public class AutoOrderMaster implements Serializable, ISenderData {
	private static final long serialVersionUID = -2346436117263653795L;
	public static final String FECHA = "fecha";
	public static final String MOVILSTATUS = "movilStatus";
	public static final String UUID = "uuid";

	@DatabaseField(generatedId = true, columnName = "id")
	public int id;
	
	@DatabaseField(columnName = FECHA)
	private Date fecha;
	
	@DatabaseField(columnName = MOVILSTATUS)
	private int movilStatus;
	
	@DatabaseField(columnName = UUID)
	private String uuid;
	
	/**
	 * With eager = false the detail rows are queried only when the collection is used, not when
	 * the master is loaded.
	 */
	@ForeignCollectionField(eager = false)
	private ForeignCollection<AutoOrderDetail> autoOrderDetail;
	
	public AutoOrderMaster() {
		// Para que ormlite pueda construir el modelo, no se borra
	}
	
	public AutoOrderMaster(final Date fecha) {
		this.fecha = fecha;
		this.movilStatus = 0;
		// A new random UUID is created only by this constructor. Rows that ORMLite loads keep the
		// uuid already stored in their column.
		this.uuid =  java.util.UUID.randomUUID().toString();
	}

	@Override
	public String toString() {
		return "AutoOrderMaster{" +
				"id=" + id +
				", fecha=" + fecha +
				", movilStatus=" + movilStatus +
				", uuid=" + uuid +
				", autoOrderDetail=" + autoOrderDetail +
				'}';
	}

	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public Date getFecha() {
		return fecha;
	}

	public void setFecha(final Date fecha) {
		this.fecha = fecha;
	}

	public int getMovilStatus() {
		return movilStatus;
	}

	public void setMovilStatus(final int movilStatus) {
		this.movilStatus = movilStatus;
	}

	public ForeignCollection<AutoOrderDetail> getAutoOrderDetail() {
		return autoOrderDetail;
	}

	public void setAutoOrderDetail(final ForeignCollection<AutoOrderDetail> autoOrderDetail) {
		this.autoOrderDetail = autoOrderDetail;
	}

	/**
	 * Moves the status forward only from 1 to 2. Any other value, such as 0 or 2, is left as it
	 * is, so calling this twice on a status of 1 ends at 2.
	 */
	public void setNextStatus() {
		if(this.movilStatus == 1) {
			this.movilStatus++;
		}
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

    @Override
    public String getSenderType() {
        return "AutoOrderMaster";
    }
}
