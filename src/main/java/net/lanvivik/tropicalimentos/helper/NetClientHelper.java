/*
 * Inserts or updates records received as JSON in local ORMLite tables, with one process/find pair
 * per entity type. Each process method calls its find method, which matches the table's web-id
 * column against the JSON id. If no row matches, it builds a new entity from the JSON and creates
 * it. Otherwise it copies the JSON into the existing entity with UpdateData and saves it. The
 * DatabaseHelper parameter is not used in any method shown. JSON and database errors propagate to
 * the caller.
 */
package net.lanvivik.tropicalimentos.helper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.List;

import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.Cobros;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.FamiliaPrecios;
import net.lanvivik.tropicalimentos.data.Family;
import net.lanvivik.tropicalimentos.data.Product;
import net.lanvivik.tropicalimentos.data.ProductAuto;
import net.lanvivik.tropicalimentos.data.Ruta;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class NetClientHelper {

    private final static Logger log = Logger.getLogger(NetClientHelper.class.getSimpleName());

    /**
     * Example: JSON with id 42 and no row whose WEBID is 42 creates a Client; a second call with
     * id 42 updates that same row instead of adding one.
     */
    public static void processClient(JSONObject cl, Dao<Client,Integer> clientDao, DatabaseHelper db) throws Exception {
        Client client = findClient(cl, clientDao);
        if (client == null) {
            client = new Client(cl);
            clientDao.create(client);
        } else {
            client.UpdateData(cl);
            clientDao.update(client);
        }
    }

    /**
     * getInt throws a JSONException if "id" is absent or not an integer. When several rows share a
     * WEBID, only the first returned is used; the rest are left untouched.
     */
    public static  Client findClient(JSONObject cl, Dao<Client, Integer> clientDao) throws  Exception{
        QueryBuilder<Client, Integer> clientQb = clientDao.queryBuilder();
        clientQb.where().eq("WEBID", cl.getInt("id"));
        List<Client> cls = clientQb.query();
        return (cls.size() > 0) ? cls.get(0) : null;
    }

    /**
     * Same create-or-update rule for products, keyed on WEBID and the JSON "id".
     */
    public static void processProduct(JSONObject product, Dao<Product, Integer> productDao, DatabaseHelper db) throws  Exception {
        Product p = findProduct(product, productDao);
        if (p == null) {
            p = new Product(product);
            productDao.create(p);
        } else {
            p.UpdateData(product);
            productDao.update(p);
        }
    }

    /**
     * Returns the first product whose WEBID equals the JSON "id", or null when none matches.
     */
    public static Product findProduct(JSONObject product, Dao<Product,Integer> productDao) throws  Exception{
        QueryBuilder<Product, Integer> prdQb = productDao.queryBuilder();
        prdQb.where().eq("WEBID", product.getInt("id"));
        List<Product> pds = prdQb.query();
        return (pds.size() > 0) ? pds.get(0) : null;
    }

    /**
     * Same create-or-update rule for families.
     */
    public static void processFamily(JSONObject family, Dao<Family, Integer> familyDao, DatabaseHelper db)  throws  Exception {
        Family f = findFamily(family, familyDao);
        if (f == null) {
            f = new Family(family);
            familyDao.create(f);
        } else {
            f.UpdateData(family);
            familyDao.update(f);
        }
    }



    /**
     * Returns the first family whose WEBID equals the JSON "id", or null.
     */
    public static Family findFamily(JSONObject family, Dao<Family, Integer> familyDao) throws  Exception {
        QueryBuilder<Family, Integer> familyQb = familyDao.queryBuilder();
        familyQb.where().eq("WEBID", family.getInt("id"));
        List<Family> fam = familyQb.query();
        return (fam.size() > 0) ? fam.get(0) : null;
    }

    /**
     * Same create-or-update rule for routes.
     */
    public static void processRoutes(JSONObject ruta, Dao<Ruta, Integer> rutaDao, DatabaseHelper db)  throws  Exception {
        Ruta f = findRoute(ruta, rutaDao);
        if (f == null) {
            f = new Ruta(ruta);
            rutaDao.create(f);
        } else {
            f.UpdateData(ruta);
            rutaDao.update(f);
        }
    }



    /**
     * Returns the first route whose WEBID equals the JSON "id", or null.
     */
    public static Ruta findRoute(JSONObject ruta, Dao<Ruta, Integer> rutaDao) throws  Exception {
        QueryBuilder<Ruta, Integer> rutaQb = rutaDao.queryBuilder();
        rutaQb.where().eq("WEBID", ruta.getInt("id"));
        List<Ruta> rutas = rutaQb.query();
        return (rutas.size() > 0) ? rutas.get(0) : null;
    }

    /**
     * Same create-or-update rule for collections, but the match key comes from findCobros.
     */
    public static void processCobros(JSONObject cobros, Dao<Cobros, Integer> cobrosDao, DatabaseHelper db)  throws  Exception {
        Cobros c = findCobros(cobros, cobrosDao);
        if (c == null) {
            c = new Cobros(cobros);
            cobrosDao.create(c);
        } else {
            c.UpdateData(cobros);
            cobrosDao.update(c);
        }
    }



    public static Cobros findCobros(JSONObject cobros, Dao<Cobros, Integer> cobrosDao) throws  Exception {
        QueryBuilder<Cobros, Integer> cobrosQb = cobrosDao.queryBuilder();
        // This entity is keyed by the JSON "id_factura" field rather than "id".
        cobrosQb.where().eq("WEBID", cobros.getInt("id_factura"));
        List<Cobros> cobrosList = cobrosQb.query();
        return (cobrosList.size() > 0) ? cobrosList.get(0) : null;
    }



    /**
     * Same create-or-update rule for ProductAuto records.
     */
    public static void processProductAuto(JSONObject product, Dao<ProductAuto, Integer> productAutoDao, DatabaseHelper db)  throws  Exception {
        ProductAuto f = findProductAuto(product, productAutoDao);
        if (f == null) {
            f = new ProductAuto(product);
            productAutoDao.create(f);
        } else {
            f.UpdateData(product);
            productAutoDao.update(f);
        }
    }

    public static ProductAuto findProductAuto(JSONObject product, Dao<ProductAuto, Integer> productAutoDao) throws  Exception {
        QueryBuilder<ProductAuto, Integer> productAutoQb = productAutoDao.queryBuilder();
        // This table's web-id column is named "webId", not "WEBID" as in the tables above.
        productAutoQb.where().eq("webId", product.getInt("id"));
        List<ProductAuto> productos = productAutoQb.query();
        return (productos.size() > 0) ? productos.get(0) : null;
    }

    /**
     * Same create-or-update rule for FamiliaPrecios records, matched on the "webId" column.
     */
    public static void processFamiliaPrecios(JSONObject familiaPrecios, Dao<FamiliaPrecios, Integer> familyDao, DatabaseHelper db)  throws  Exception {
        FamiliaPrecios f = findFamiliaPrecios(familiaPrecios, familyDao);
        if (f == null) {
            f = new FamiliaPrecios(familiaPrecios);
            familyDao.create(f);
        } else {
            f.UpdateData(familiaPrecios);
            familyDao.update(f);
        }
    }

    public static FamiliaPrecios findFamiliaPrecios(JSONObject familiaPrecios, Dao<FamiliaPrecios, Integer> familyDao) throws  Exception {
        QueryBuilder<FamiliaPrecios, Integer> familyQb = familyDao.queryBuilder();
        // Returns the first row whose webId equals the JSON "id", or null when none matches.
        familyQb.where().eq("webId", familiaPrecios.getInt("id"));
        List<FamiliaPrecios> fam = familyQb.query();
        return (fam.size() > 0) ? fam.get(0) : null;
    }
}
