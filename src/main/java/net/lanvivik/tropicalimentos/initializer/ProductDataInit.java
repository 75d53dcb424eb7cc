/*
 * Seeds the product table with a fixed set of sample products. The constructor calls
 * loadSampleData, which rebuilds the in-memory list and then calls initData. initData inserts each
 * product through the helper's product DAO only when no row with the same WEBID exists, so running
 * it again adds no duplicates.
 */
package net.lanvivik.tropicalimentos.initializer;

import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.List;

import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.Product;

import org.apache.log4j.Logger;

public class ProductDataInit {
	private final Logger log = Logger.getLogger(ProductDataInit.class);
	private List<Product> products;
	private DatabaseHelper databaseHelper;

	public ProductDataInit(DatabaseHelper databaseHelper) {
		this.databaseHelper = databaseHelper;
		loadSampleData();
	}

	public void loadSampleData() {
		products = new ArrayList<>();
		products.add(new Product(1,1,"leche condensada111",45.01f,"13.00",null));
		products.add(new Product(2,1,"leche condensada222",45.01f,"13.00",null));
		products.add(new Product(3,1,"leche condensada333",45.01f,"13.00",null));
		products.add(new Product(4,1,"leche condensada444",45.01f,"13.00",null));
		products.add(new Product(5,1,"leche condensada555",45.01f,"13.00",null));
		products.add(new Product(6,1,"leche condensada666",45.01f,"13.00",null));
		products.add(new Product(7,1,"leche condensada777",45.01f,"13.00",null));
		products.add(new Product(8,1,"leche condensada888",45.01f,"13.00",null));
		products.add(new Product(9,1,"leche condensada999",45.01f,"13.00",null));
		products.add(new Product(10,1,"leche condensada1010",45.01f,"13.00",null));
		products.add(new Product(12,1,"leche condensada1212",45.01f,"13.00",null));
		initData();
	}

	/**
	 * Relies on loadSampleData having filled products first; if it has not, the loop fails and the
	 * error is only logged.
	 */
	public void initData() {
		try {
			Dao<Product, Integer> productDao = this.databaseHelper.getProductDao();
			for (Product c : products) {
				List<Product> queryresult = productDao.query(productDao
						.queryBuilder().where().eq("WEBID", c.getWebId())
						.prepare());
				// An empty result means the web id is new; existing rows are left as they are, not
				// updated.
				if (queryresult.size() == 0) {
					productDao.create(c);
				}
			}
		} catch (Exception e) {
			// Any failure ends the whole loop, so the remaining products are skipped, and nothing
			// is rethrown to the caller.
			log.error("Init Client Data", e);
		}
	}
}
