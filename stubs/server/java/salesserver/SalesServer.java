package salesserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small working stand-in for the sales server the app talks to (shared/SERVER.md). It
 * keeps its data in memory, loaded at start from stubs/server/data.json, and answers JSON on
 * 127.0.0.1. The app joins User.getLink() with these addresses:
 * <pre>
 * POST api/Usuarios/Login                               {"login","password"} → {"token","nombre","email"}
 * GET  api/Datos/Obtener/{token}                        every table of the data file but "vendedor"
 * GET  api/Stock/Obtener/{token}/{productId}/{qty}/0    reserve: {"data": true|false, "stock": n}
 * GET  api/Stock/Obtener/{token}/{productId}/{qty}/1    release: {"data": true, "stock": n}
 * POST api/Cobros/MovilCobros                           {facturaWebId, valor, tipo, numero, fechaCheque, _token} → {"data": true}
 * GET  api/Estadisticas/ObtenerDatos/{token}/{1|2|3}    today, yesterday, last seven days → {"estadisticas": [...]}
 * </pre>
 * A refused request answers HTTP 200 with {"error": "text"}, since the app looks for "error" in
 * the answer it parsed; an unknown address answers 404. Tokens are handed out at login. Reserved
 * units lower the product's stock and count as sold today; released units go back to the stock
 * and come off the latest sales of that product. Payments lower the invoice's balance.
 * Presupuesto rows with anio or mes 0 in the file are sent with the current year and month.
 * <p>
 * Start: java -cp test-classes:android-all.jar salesserver.SalesServer [port, 8080] [data file]
 */
public class SalesServer {

    private static final String BAD_TOKEN = "Token no válido, inicie sesión de nuevo";

    private final JSONObject data;
    private final JSONObject seller;
    private final Set<String> tokens = new HashSet<>();
    private final List<Sale> sales = new ArrayList<>();
    private final JSONArray payments = new JSONArray();
    private final SecureRandom random = new SecureRandom();
    private LocalDate today;
    private HttpServer server;

    private static class Sale {
        LocalDate day;
        int product;
        int quantity;

        Sale(LocalDate day, int product, int quantity) {
            this.day = day;
            this.product = product;
            this.quantity = quantity;
        }
    }

    public SalesServer(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        seller = data.getJSONObject("vendedor");
    }

    /**
     * Listens on 127.0.0.1 at that port (0: a free one) and returns the port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Sales and statistics take this day as today (null, the default: the real date).
     */
    public synchronized void setToday(LocalDate day) {
        today = day;
    }

    private LocalDate today() {
        return today != null ? today : LocalDate.now();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        String path = exchange.getRequestURI().getPath();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int i = path.indexOf("/api/");
            answer = (i < 0) ? null : answer(exchange.getRequestMethod(), path.substring(i + 5).split("/"), body);
            if (answer == null) {
                status = 404;
                answer = error("No existe " + exchange.getRequestMethod() + " " + path);
            }
        } catch (JSONException e) {
            answer = error("Solicitud no válida: " + e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String method, String[] p, String body) throws JSONException {
        String route = (p.length >= 2) ? p[0] + "/" + p[1] : "";
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        if (post && p.length == 2 && route.equals("Usuarios/Login")) {
            return login(new JSONObject(body));
        }
        if (get && p.length == 3 && route.equals("Datos/Obtener")) {
            return download(p[2]);
        }
        if (get && p.length == 6 && route.equals("Stock/Obtener")) {
            return stock(p[2], p[3], p[4], p[5]);
        }
        if (post && p.length == 2 && route.equals("Cobros/MovilCobros")) {
            return payment(new JSONObject(body));
        }
        if (get && p.length == 4 && route.equals("Estadisticas/ObtenerDatos")) {
            return statistics(p[2], p[3]);
        }
        return null;
    }

    private JSONObject login(JSONObject body) throws JSONException {
        if (!seller.getString("login").equals(body.optString("login"))
                || !seller.getString("password").equals(body.optString("password"))) {
            return error("Usuario o contraseña incorrectos");
        }
        String token = String.format("%032x", new BigInteger(128, random));
        tokens.add(token);
        return new JSONObject().put("token", token).put("nombre", seller.getString("nombre"))
                .put("email", seller.getString("email"));
    }

    private JSONObject download(String token) throws JSONException {
        if (!tokens.contains(token)) {
            return error(BAD_TOKEN);
        }
        JSONObject answer = new JSONObject(data.toString());
        answer.remove("vendedor");
        JSONArray budgets = answer.getJSONArray("presupuestos");
        for (int i = 0; i < budgets.length(); i++) {
            JSONObject budget = budgets.getJSONObject(i);
            if (budget.getInt("anio") == 0) {
                budget.put("anio", today().getYear());
            }
            if (budget.getInt("mes") == 0) {
                budget.put("mes", today().getMonthValue());
            }
        }
        return answer;
    }

    private JSONObject stock(String token, String productId, String quantity, String mode) throws JSONException {
        if (!tokens.contains(token)) {
            return error(BAD_TOKEN);
        }
        JSONObject product = find("productos", "id", productId);
        if (product == null) {
            return error("Producto no existe: " + productId);
        }
        int qty;
        try {
            qty = Integer.parseInt(quantity);
        } catch (NumberFormatException e) {
            qty = 0;
        }
        if (qty <= 0) {
            return error("Cantidad no válida: " + quantity);
        }
        int id = product.getInt("id");
        int stock = product.getInt("stock");
        if (mode.equals("0")) {
            if (qty > stock) {
                return new JSONObject().put("data", false).put("stock", stock);
            }
            stock -= qty;
            sales.add(new Sale(today(), id, qty));
        } else if (mode.equals("1")) {
            stock += qty;
            for (int i = sales.size() - 1; i >= 0 && qty > 0; i--) {
                Sale sale = sales.get(i);
                if (sale.product == id) {
                    int back = Math.min(qty, sale.quantity);
                    sale.quantity -= back;
                    qty -= back;
                }
            }
        } else {
            return error("Operación no válida: " + mode);
        }
        product.put("stock", stock);
        return new JSONObject().put("data", true).put("stock", stock);
    }

    private JSONObject payment(JSONObject body) throws JSONException {
        if (!tokens.contains(body.optString("_token"))) {
            return error(BAD_TOKEN);
        }
        String invoiceId = body.optString("facturaWebId");
        JSONObject invoice = find("cobros", "id_factura", invoiceId);
        if (invoice == null) {
            return error("Factura no existe: " + invoiceId);
        }
        long amount;
        try {
            amount = Math.round(Double.parseDouble(body.optString("valor")) * 100);
        } catch (NumberFormatException e) {
            amount = 0;
        }
        long balance = Math.round(invoice.getDouble("valor") * 100);
        if (amount <= 0) {
            return error("Valor no válido: " + body.optString("valor"));
        }
        if (amount > balance) {
            return error(String.format(Locale.ROOT, "El valor %.2f supera el saldo %.2f de la factura %s",
                    amount / 100.0, balance / 100.0, invoice.getString("numero_factura")));
        }
        invoice.put("valor", (balance - amount) / 100.0);
        JSONObject record = new JSONObject(body.toString());
        record.remove("_token");
        record.put("fechaRegistro", LocalDateTime.now().toString());
        payments.put(record);
        return new JSONObject().put("data", true);
    }

    private JSONObject statistics(String token, String option) throws JSONException {
        if (!tokens.contains(token)) {
            return error(BAD_TOKEN);
        }
        LocalDate from;
        LocalDate to = today();
        if (option.equals("1")) {
            from = to;
        } else if (option.equals("2")) {
            to = to.minusDays(1);
            from = to;
        } else if (option.equals("3")) {
            from = to.minusDays(6);
        } else {
            return error("Opción no válida: " + option);
        }
        Map<Integer, Integer> units = new TreeMap<>();
        for (Sale sale : sales) {
            if (sale.quantity > 0 && !sale.day.isBefore(from) && !sale.day.isAfter(to)) {
                units.merge(sale.product, sale.quantity, Integer::sum);
            }
        }
        JSONArray rows = new JSONArray();
        for (Map.Entry<Integer, Integer> e : units.entrySet()) {
            JSONObject product = find("productos", "id", "" + e.getKey());
            rows.put(new JSONObject().put("id", rows.length() + 1).put("vendedor_id", seller.getString("id"))
                    .put("producto_id", e.getKey()).put("nombre", product.getString("nombre"))
                    .put("cantidad", e.getValue()).put("importe", product.getDouble("importe")));
        }
        return new JSONObject().put("estadisticas", rows);
    }

    /**
     * The row of that table whose key reads as the given text, or null.
     */
    private JSONObject find(String table, String key, String value) throws JSONException {
        JSONArray rows = data.getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString(key).equals(value)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject error(String text) {
        try {
            return new JSONObject().put("error", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
        File file = new File((args.length > 1) ? args[1] : "stubs/server/data.json");
        port = new SalesServer(file).start(port);
        System.out.println("Sales server listening on http://127.0.0.1:" + port + "/ (data: " + file + ")");
    }
}
