/*
 * Opens the app's SQLite database through ORMLite, creates the tables on a fresh install, and
 * applies schema changes step by step when the stored version is older. It also hands out one DAO
 * per entity class. Callers get DAOs through the get...Dao methods, each of which builds its DAO
 * on first use and keeps it in a field for later calls; onUpgrade uses the same getters to run raw
 * ALTER statements. On top of the DAOs sit helpers that return the first row of several tables.
 * There is also a small lifecycle for location records: addNewLocation inserts one,
 * closeLastLocation moves the newest open one from status 0 to status 1, and getLocationToSend
 * reads status 0 and 1 rows in id order.
 */
package net.lanvivik.tropicalimentos.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import net.lanvivik.tropicalimentos.R;

import org.apache.log4j.Logger;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file
    public static final String DATABASE_NAME = "geo_ventas.db";


    /**
     * Log4j logger used by the query and location helpers below, which log any exception here and
     * return a default value instead of throwing.
     */
    private final Logger log = Logger.getLogger(DatabaseHelper.class.getSimpleName());

    /**
     * Android log tag used by onUpgrade; onCreate logs under the full class name instead.
     */
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 6;

    // the DAO object we use to access the users table
    private Dao<User, Integer> userDao = null;
    /**
     * Each DAO field starts null and is filled by its getter on the first call, so no DAO exists
     * until something asks for it; later calls return the same instance.
     */
    private Dao<Client, Integer> clientDao = null;
    private Dao<Product, Integer> productDao = null;
    private Dao<Family, Integer> familyDao = null;
    private Dao<Maestro, Integer> maestroDao = null;
    private Dao<Detalle, Integer> detalleDao = null;
    private Dao<Motivo, Integer> motivoDao = null;
    private Dao<DetalleMotivo, Integer> detalleMotivoDao = null;
    private Dao<DevolucionMaestro, Integer> devolucionMaestroDao = null;
    private Dao<DevolucionDetalle, Integer> devolucionDetalleDao = null;
    private Dao<NewClient, Integer> newClientDao = null;
    private Dao<Presupuesto, Integer> presupuestoDao = null;
    private Dao<GPS, Integer> gpsDao = null;
    private Dao<Ruta, Integer> rutaDao = null;
    private Dao<IVA, Integer> ivaDao = null;
    private Dao<Cobros, Integer> cobrosDao = null;
    private Dao<Pagos,Integer> pagosDao = null;
    private Dao<Direction,Integer> directionDao = null;
    private Dao<LocationData,Integer> locationDao= null;
    private Dao<Empresa,Integer> empresaDao = null;
    private Dao<AutoOrderMaster,Integer> autoOrderMasterDao = null;
    private Dao<AutoOrderDetail,Integer> autoOrderDetailDao = null;
    private Dao<ProductAuto,Integer> productAutoDao = null;
    private Dao<FamiliaPrecios,Integer> familiaPreciosDao = null;
    private Dao<Nivel4,Integer> nivel4Dao = null;
    private Dao<Link,Integer> linkDao = null;
    private Dao<Estadistica,Integer> estadisticaDao = null;
    private Dao<RePrint,Integer> rePrintDao = null;
    private Dao<CobrosAutoVentaFactura,Integer> cobrosAutoVentaFacturaDao = null;
    private Dao<FacturaNum,Integer> facturaNumDao = null;
    private Dao<Promocion,Integer> promocionDao = null;
    private Dao<Exhibidores,Integer> exhibidoresDao = null;
    private Dao<ExhibidoresCliente,Integer> exhibidoresClienteDao = null;
    private Dao<ExhibidoresEstado, Integer> exhibidoresEstadoDao = null;

    /**
     * Passes the file name and version to the open helper, which compares DATABASE_VERSION with
     * the version stored in the file to choose between onCreate and onUpgrade. The raw
     * ormlite_config resource supplies ORMLite's table configuration.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }


    /**
     * Runs only when the database file has no schema yet and creates every table in its current
     * shape, so a fresh install never goes through onUpgrade. All calls share one try block: if
     * one createTable throws, the error is logged and the tables after it are not created. A new
     * entity needs a line here as well as a step in onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Client.class);
            TableUtils.createTable(connectionSource, Product.class);
            TableUtils.createTable(connectionSource, Family.class);
            TableUtils.createTable(connectionSource, Maestro.class);
            TableUtils.createTable(connectionSource, Detalle.class);
            TableUtils.createTable(connectionSource, Motivo.class);
            TableUtils.createTable(connectionSource, DetalleMotivo.class);
            TableUtils.createTable(connectionSource, DevolucionMaestro.class);
            TableUtils.createTable(connectionSource, DevolucionDetalle.class);
            TableUtils.createTable(connectionSource, NewClient.class);
            TableUtils.createTable(connectionSource, Presupuesto.class);
            TableUtils.createTable(connectionSource, GPS.class);
            TableUtils.createTable(connectionSource, Ruta.class);
            TableUtils.createTable(connectionSource, IVA.class);
            TableUtils.createTable(connectionSource, Cobros.class);
            TableUtils.createTable(connectionSource, Pagos.class);
            TableUtils.createTable(connectionSource, Direction.class);
            TableUtils.createTable(connectionSource, LocationData.class);
            TableUtils.createTable(connectionSource, Empresa.class);
            TableUtils.createTable(connectionSource, AutoOrderMaster.class);
            TableUtils.createTable(connectionSource, AutoOrderDetail.class);
            TableUtils.createTable(connectionSource, ProductAuto.class);
            TableUtils.createTable(connectionSource,FamiliaPrecios.class);
            TableUtils.createTable(connectionSource, Nivel4.class);
            TableUtils.createTable(connectionSource, Link.class);
            TableUtils.createTable(connectionSource, Estadistica.class);
            TableUtils.createTable(connectionSource, RePrint.class);
            TableUtils.createTable(connectionSource, CobrosAutoVentaFactura.class);
            TableUtils.createTable(connectionSource, FacturaNum.class);
            TableUtils.createTable(connectionSource, Promocion.class);
            TableUtils.createTable(connectionSource, Exhibidores.class);
            TableUtils.createTable(connectionSource, ExhibidoresCliente.class);
            TableUtils.createTable(connectionSource, ExhibidoresEstado.class);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Unable to create databases", e);
        }
    }

    /**
     * Brings an existing database up to DATABASE_VERSION. The blocks are separate ifs rather than
     * else-ifs, so they add up. Upgrading from 3 runs the steps for below 4, 5 and 6, while
     * upgrading from 5 runs only the step for below 6. Each step must leave the schema equal to
     * what onCreate builds, and a new version needs a new block at the end. Any SQLException stops
     * the remaining steps and is only logged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            if (oldVersion < 2) {
                // Adds the column with ALTER TABLE rather than recreating the table, so existing
                // rows are kept and get NULL in the new column.
                getDirectionDao().executeRaw("ALTER TABLE 'direction' ADD COLUMN telefono VARCHAR;");
            }
            if (oldVersion < 3) {
                getFamiliaPreciosDao().executeRaw("ALTER TABLE 'familia_precios' ADD COLUMN productoID INTEGER;");
                getFamiliaPreciosDao().executeRaw("ALTER TABLE 'familia_precios' ADD COLUMN nombre VARCHAR;");
            }
            if (oldVersion < 4) {
                // Promocion had no table before version 4, so its whole table is created; product
                // and product_auto gain a column in place.
                TableUtils.createTable(connectionSource, Promocion.class);
                getProductDao().executeRaw("ALTER TABLE 'product' ADD COLUMN categoriaID INTEGER;");
                getProductAutoDao().executeRaw("ALTER TABLE 'product_auto' ADD COLUMN categoriaID INTEGER;");
            }
            if (oldVersion < 5) {
                // Three tables that first appear in version 5 are created whole.
                TableUtils.createTable(connectionSource, Exhibidores.class);
                TableUtils.createTable(connectionSource, ExhibidoresCliente.class);
                TableUtils.createTable(connectionSource, ExhibidoresEstado.class);
            }
            if (oldVersion < 6) {
                // The column name matches the productoOrden field on Detalle, so existing detalle
                // rows can be read through its DAO after the upgrade.
                getDetalleDao().executeRaw("ALTER TABLE 'detalle' ADD COLUMN productoOrden INTEGER;");
                getMaestroDao().executeRaw("ALTER TABLE 'maestro' ADD COLUMN observacion VARCHAR;");
            }
        } catch (SQLException e) {
            Log.e(TAG, "Unable to upgrade database from version " + oldVersion + " to new "
                    + newVersion, e);
        }
    }



    /**
     * Builds the DAO through OrmLiteSqliteOpenHelper.getDao on the first call and caches it in the
     * field. Every other get...Dao method below follows the same pattern, and each may throw
     * SQLException if the DAO cannot be built.
     */
    public Dao<ExhibidoresEstado, Integer> getExhibidoresEstadoDao() throws SQLException {
        if (exhibidoresEstadoDao == null) {
            exhibidoresEstadoDao = getDao(ExhibidoresEstado.class);
        }
        return exhibidoresEstadoDao;
    }

    public Dao<ExhibidoresCliente,Integer> getExhibidoresClienteDao() throws SQLException {
        if(exhibidoresClienteDao==null){
            exhibidoresClienteDao = getDao(ExhibidoresCliente.class);
        }
        return exhibidoresClienteDao;
    }
    public Dao<Exhibidores,Integer> getExhibidoresDao() throws SQLException {
        if(exhibidoresDao==null){
            exhibidoresDao = getDao(Exhibidores.class);
        }
        return exhibidoresDao;
    }
    public Dao<Promocion,Integer> getPromocionDao() throws SQLException {
        if(promocionDao==null){
            promocionDao = getDao(Promocion.class);
        }
        return promocionDao;
    }
    public Dao<FacturaNum,Integer> getFacturaNumDao() throws SQLException {
        if(facturaNumDao==null){
            facturaNumDao = getDao(FacturaNum.class);
        }
        return facturaNumDao;
    }

    public Dao<CobrosAutoVentaFactura,Integer> getCobrosAutoVentaFacturaDao() throws SQLException {
        if(cobrosAutoVentaFacturaDao==null){
            cobrosAutoVentaFacturaDao = getDao(CobrosAutoVentaFactura.class);
        }
        return cobrosAutoVentaFacturaDao;
    }
    public Dao<RePrint,Integer> getRePrintDao() throws SQLException {
        if(rePrintDao==null){
            rePrintDao = getDao(RePrint.class);
        }
        return rePrintDao;
    }
    public Dao<Estadistica,Integer> getEstadisticaDao() throws SQLException {
        if(estadisticaDao==null){
            estadisticaDao = getDao(Estadistica.class);
        }
        return estadisticaDao;
    }

    public Dao<Link,Integer> getLinkDao() throws SQLException {
        if(linkDao==null){
            linkDao = getDao(Link.class);
        }
        return linkDao;
    }
    public Dao<Nivel4,Integer> getNivel4Dao() throws SQLException {
        if(nivel4Dao==null){
            nivel4Dao = getDao(Nivel4.class);
        }
        return nivel4Dao;
    }
    public Dao<FamiliaPrecios,Integer> getFamiliaPreciosDao() throws SQLException {
        if(familiaPreciosDao==null){
            familiaPreciosDao = getDao(FamiliaPrecios.class);
        }
        return familiaPreciosDao;
    }
    public Dao<ProductAuto,Integer> getProductAutoDao() throws SQLException {
        if(productAutoDao==null){
            productAutoDao = getDao(ProductAuto.class);
        }
        return productAutoDao;
    }
    public Dao<AutoOrderDetail,Integer> getAutoOrderDetailDao() throws SQLException {
        if(autoOrderDetailDao==null){
            autoOrderDetailDao = getDao(AutoOrderDetail.class);
        }
        return autoOrderDetailDao;
    }

    public Dao<AutoOrderMaster,Integer> getAutoOrderMasterDao() throws SQLException {
        if(autoOrderMasterDao==null){
            autoOrderMasterDao = getDao(AutoOrderMaster.class);
        }
        return autoOrderMasterDao;
    }

    public Dao<Empresa,Integer> getEmpresaDao() throws SQLException {
        if(empresaDao==null){
            empresaDao = getDao(Empresa.class);
        }
        return empresaDao;
    }
    public Dao<LocationData,Integer> getLocationDao() throws SQLException {
        if(locationDao==null){
            locationDao = getDao(LocationData.class);
        }
        return locationDao;
    }

    /**
     * Returns up to limit location rows whose status is 0 or 1, oldest first by id; rows with any
     * other status are left out. For example, with limit 20 and 30 matching rows, the 20 lowest
     * ids come back in ascending order. On any error the empty list created up front is returned,
     * never null.
     */
    public List<LocationData> getLocationToSend(int limit){
        List<LocationData> results = new LinkedList<LocationData>();
        try {
            QueryBuilder<LocationData, Integer> queryBuilder = getLocationDao().queryBuilder();
            Where<LocationData, Integer> where = queryBuilder.where();
            where.eq("status", 0).or().eq("status",1);
            // The int limit is widened to long for QueryBuilder.limit.
            queryBuilder.limit((long)limit);
            queryBuilder.orderBy("id", true);
            results = queryBuilder.query();

        }catch (Exception e){
            log.error("",e);
        }
        return results;
    }

    /**
     * Finds the newest open location, meaning the status 0 row with the highest id, by sorting ids
     * descending and taking the first. It returns null when no such row exists or the query fails.
     */
    public LocationData getLastLocation(){
        try {
            QueryBuilder<LocationData, Integer> queryBuilder = getLocationDao().queryBuilder();
            Where<LocationData, Integer> where = queryBuilder.where();
            where.eq("status", 0);
            queryBuilder.orderBy("id", false);
            return queryBuilder.queryForFirst();
        }catch (Exception e){
            log.error("",e);
        }
        return null;
    }

    /**
     * Wraps the platform Location in a LocationData row and inserts it; a failure is logged and
     * that location is not stored.
     */
    public void addNewLocation(Location location){
        try {
            LocationData locationData = new LocationData(location);
            getLocationDao().create(locationData);
        }catch (Exception e){
            log.error("",e);
        }
    }

    /**
     * Closes only the newest status 0 row: it stamps the end time in epoch milliseconds, sets
     * status 1 and writes the row back. Older status 0 rows stay open, and nothing happens when
     * there is no open row. The closed row still matches getLocationToSend, which accepts both 0
     * and 1.
     */
    public void closeLastLocation(){
        try {
            LocationData locationData = getLastLocation();
            if(locationData!=null) {
                locationData.setEndTime(System.currentTimeMillis());
                locationData.setStatus(1);
                getLocationDao().update(locationData);
            }
        }catch (Exception e){
            log.error("",e);
        }
    }

    public Dao<Direction,Integer> getDirectionDao() throws SQLException {
        if(directionDao==null){
            directionDao = getDao(Direction.class);
        }
        return directionDao;
    }
    public Dao<Pagos,Integer> getPagosDao() throws SQLException {
        if(pagosDao==null){
            pagosDao = getDao(Pagos.class);
        }
        return pagosDao;
    }
    public Dao<Cobros,Integer> getCobrosDao() throws SQLException {
        if(cobrosDao==null){
            cobrosDao = getDao(Cobros.class);
        }
        return cobrosDao;
    }
    public Dao<IVA,Integer> getIVADao() throws SQLException {
        if(ivaDao==null){
            ivaDao = getDao(IVA.class);
        }
        return ivaDao;
    }
    public Dao<Ruta,Integer> getRutaDao() throws SQLException {
        if(rutaDao==null){
            rutaDao = getDao(Ruta.class);
        }
        return rutaDao;
    }
    public Dao<GPS,Integer> getGPSDao() throws SQLException {
        if(gpsDao==null){
            gpsDao = getDao(GPS.class);
        }
        return gpsDao;
    }
    public Dao<Presupuesto,Integer> getPresupuestoDao() throws SQLException {
        if(presupuestoDao==null){
            presupuestoDao = getDao(Presupuesto.class);
        }
        return presupuestoDao;
    }
    public Dao<NewClient,Integer> getNewClientDao() throws SQLException {
        if(newClientDao==null){
            newClientDao = getDao(NewClient.class);
        }
        return newClientDao;
    }
    public Dao<DevolucionDetalle,Integer> getDevolucionDetalleDao() throws SQLException {
        if(devolucionDetalleDao==null){
            devolucionDetalleDao = getDao(DevolucionDetalle.class);
        }
        return devolucionDetalleDao;
    }
    public Dao<DevolucionMaestro,Integer> getDevolucionMaestroDao() throws SQLException {
        if(devolucionMaestroDao==null){
            devolucionMaestroDao = getDao(DevolucionMaestro.class);
        }
        return devolucionMaestroDao;
    }
    public Dao<DetalleMotivo,Integer> getDetalleMotivoDao() throws SQLException {
        if(detalleMotivoDao==null){
            detalleMotivoDao = getDao(DetalleMotivo.class);
        }
        return detalleMotivoDao;
    }
    public Dao<Motivo,Integer> getMotivoDao() throws SQLException {
        if(motivoDao==null){
            motivoDao = getDao(Motivo.class);
        }
        return motivoDao;
    }
    public Dao<Detalle,Integer> getDetalleDao() throws SQLException {
        if(detalleDao==null){
            detalleDao = getDao(Detalle.class);
        }
        return detalleDao;
    }
    public Dao<Maestro,Integer> getMaestroDao() throws SQLException {
        if(maestroDao==null){
            maestroDao = getDao(Maestro.class);
        }
        return maestroDao;
    }
    public Dao<Family,Integer> getFamilyDao() throws SQLException {
        if(familyDao==null){
            familyDao = getDao(Family.class);
        }
        return familyDao;
    }
    public Dao<Product,Integer> getProductDao() throws SQLException {
        if(productDao==null){
            productDao = getDao(Product.class);
        }
        return productDao;
    }
    public Dao<Client,Integer> getClientDao() throws SQLException {
        if(clientDao==null){
            clientDao = getDao(Client.class);
        }
        return clientDao;
    }
    public Dao<User,Integer> getUserDao() throws SQLException {
        if(userDao==null){
            userDao = getDao(User.class);
        }
        return userDao;
    }


    /**
     * Reads the valor of the first IVA row that queryForAll returns. An empty table or a failed
     * query gives 0, so a missing row and a stored zero produce the same result.
     */
    public float getIva(){
        try {
            List<IVA> results = getIVADao().queryForAll();
            if(results.size()>0){
                return results.get(0).getValor();
            }
        }catch (Exception e){
            log.error("",e);
        }
        return 0;
    }

    /**
     * Returns the first GPS row, or null when the table is empty or the read fails.
     */
    public GPS getDataGps(){
        try {
            List<GPS> results = getGPSDao().queryForAll();
            if(results.size()>0){
                return results.get(0);
            }
        }catch (Exception e){
            log.error("",e);
        }
        return null;
    }

    /**
     * Reports the isGps flag of the first GPS row. Unlike the other readers here, it falls back to
     * true when there is no row or the read fails.
     */
    public boolean getGps(){
        try {
            List<GPS> results = getGPSDao().queryForAll();
            if(results.size()>0){
                return results.get(0).isGps();
            }
        }catch (Exception e){
            log.error("",e);
        }
        return true;
    }

    /**
     * Returns the first Empresa row, or null when the table is empty or the read fails; getUser
     * and getFacturaNum follow the same first-row-or-null pattern.
     */
    public Empresa getEmpresa(){
        try {
            Dao<Empresa,Integer> dao = getEmpresaDao();
            List<Empresa> results = dao.queryForAll();
            if(results.size()>0){
                return results.get(0);
            }
        }catch (Exception e){
            log.error("",e);
        }

        return null;
    }

    /**
     * The null returned for an empty user table or a failed read is what isAuthenticate checks.
     */
    public User getUser(){
        try{
            Dao<User,Integer> dao = getUserDao();
            List<User> results = dao.queryForAll();
            if(results.size()>0) {
                return results.get(0);
            }
        }catch (Exception e){
            log.error("",e);
        }
        return null;
    }

    /**
     * Only the first row returned is used; any further FacturaNum rows are ignored.
     */
    public FacturaNum getFacturaNum(){
        try {
            Dao<FacturaNum,Integer> dao = getFacturaNumDao();
            List<FacturaNum> facturaNums = dao.queryForAll();
            if(facturaNums.size()>0){
                return facturaNums.get(0);
            }
        }catch (Exception e){
            log.error("",e);
        }

        return null;
    }

    /**
     * True once the user table holds at least one row. A failed read counts as not authenticated,
     * because getUser then returns null.
     */
    public boolean isAuthenticate(){
        return getUser()!=null;
    }
}
