/*
 * Stand-in for the restaurant's server, which can't be had here. It is not part of the app: a
 * small working HTTP/XML server on the JDK's com.sun.net.httpserver that loads a restaurant from
 * one data file (restaurant.xml beside this folder), answers every request the app makes and
 * keeps what the requests change: orders, positions, prechecks and read messages, raising the
 * versions the app compares so that its next sync loads the change.
 *
 * Run: java stubs/server/restaurant/RestaurantServer.java stubs/server/restaurant.xml PORT
 */
package restaurant;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RestaurantServer {

    /** Thrown to answer with the error envelope. */
    static class ServiceError extends Exception {
        final String type;
        final int code;

        ServiceError(String description, String type, int code) {
            super(description);
            this.type = type;
            this.code = code;
        }
    }

    /** A record served as one element: its tag, attributes, children and version. */
    static class Entity {
        final Element element;
        long version = 1;

        Entity(Element element) {
            this.element = element;
        }

        long id() {
            return Long.parseLong(element.getAttribute("id"));
        }

        String get(String name) {
            return element.getAttribute(name);
        }
    }

    static class Position {
        long id, nom, version;
        float qty, price, discount;
        int curs;
        String name, unit;
        final StringBuilder mods = new StringBuilder();
        float modSum;
    }

    static class Order {
        long id, user, table, created, tip, version;
        boolean precheck;
        final List<Position> positions = new ArrayList<>();
    }

    /** The versioned types in the order of BitVersionManager's list. */
    static final String[] TYPES = {"users", "rooms", "tables", "menus", "menu_items", "r_menus", "r_menu_items",
            "nomenclature", "nom_prices", "nom_modifiers"};

    static final String[][] SCHEDULE = {{"mon", "1"}, {"tue", "1"}, {"wed", "1"}, {"thu", "1"}, {"fri", "1"},
            {"sat", "1"}, {"sun", "1"}, {"start_time", "00:00:00"}, {"finish_time", "23:59:59"}, {"use_period", "0"},
            {"start_date", "1970-01-01"}, {"finish_date", "2100-01-01"}};

    private final Element root;
    private final Map<String, LinkedHashMap<Long, Entity>> data = new HashMap<>();
    private final Map<String, Long> typeVersions = new HashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final Map<Long, Boolean> confirmed = new HashMap<>();
    private long dbVersion = 1;
    private long nextOrderId = 1;
    private long nextPositionId = 1;
    private HttpServer http;

    public RestaurantServer(File dataFile) throws Exception {
        root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getDocumentElement();
        for (String type : TYPES) {
            typeVersions.put(type, 1L);
        }
        typeVersions.put("orders", 1L);
        for (String section : new String[]{"devices", "users", "rooms", "tables", "menus", "menu_items", "r_menus",
                "r_menu_items", "nomenclature", "nom_modifiers", "tips", "messages", "images"}) {
            LinkedHashMap<Long, Entity> items = new LinkedHashMap<>();
            for (Element e : children(root, section)) {
                items.put(new Entity(e).id(), new Entity(e));
            }
            data.put(section, items);
        }
        // Menus are on sale all day, every day, unless the data file says otherwise.
        for (String section : new String[]{"menus", "r_menus"}) {
            for (Entity menu : data.get(section).values()) {
                for (String[] attribute : SCHEDULE) {
                    if (!menu.element.hasAttribute(attribute[0])) {
                        menu.element.setAttribute(attribute[0], attribute[1]);
                    }
                }
            }
        }
        for (Entity user : data.get("users").values()) {
            user.element.setAttribute("pin_hash", md5(user.get("pin").getBytes(StandardCharsets.UTF_8)));
            user.element.removeAttribute("pin");
        }
        for (Entity nom : data.get("nomenclature").values()) {
            for (Element image : children(nom.element, null)) {
                Entity picture = find("images", image.getAttribute("id_main_image"));
                image.setAttribute("main_hash", md5(Base64.getMimeDecoder().decode(picture.element.getTextContent())));
            }
        }
        LinkedHashMap<Long, Entity> prices = new LinkedHashMap<>();
        for (Entity nom : data.get("nomenclature").values()) {
            for (Entity room : data.get("rooms").values()) {
                Element price = root.getOwnerDocument().createElement("nom_price");
                price.setAttribute("id", String.valueOf(nom.id() * 1000 + room.id()));
                price.setAttribute("id_nom", String.valueOf(nom.id()));
                price.setAttribute("id_room", String.valueOf(room.id()));
                price.setAttribute("price", nom.get("price"));
                prices.put(nom.id() * 1000 + room.id(), new Entity(price));
            }
        }
        data.put("nom_prices", prices);
        for (Element e : children(root, "orders")) {
            Order order = newOrder(Long.parseLong(e.getAttribute("id_user")), Long.parseLong(e.getAttribute("id_table")));
            order.created -= 60_000L * Long.parseLong(e.getAttribute("minutes"));
            for (Element p : children(e, null)) {
                addPosition(order, p);
            }
        }
    }

    private static List<Element> children(Element parent, String section) {
        List<Element> res = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                if (section == null) {
                    res.add((Element) node);
                } else if (node.getNodeName().equals(section)) {
                    return children((Element) node, null);
                }
            }
        }
        return res;
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        RestaurantServer server = new RestaurantServer(new File(args[0]));
        server.start(Integer.parseInt(args[1]));
        System.out.println("Restaurant server on 127.0.0.1:" + server.getPort());
    }

    // ---- requests ----

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> params = new HashMap<>();
        parseParams(exchange.getRequestURI().getRawQuery(), params);
        parseParams(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        try {
            if (path.equals("image")) {
                Entity picture = require(find("images", param(params, "id")), "image");
                byte[] bytes = Base64.getMimeDecoder().decode(picture.element.getTextContent());
                exchange.getResponseHeaders().set("Content-Type", picture.get("type"));
                send(exchange, bytes);
                return;
            }
            if (find("devices", param(params, "did")) == null) {
                throw new ServiceError("Unknown device " + params.get("did"), "device", 1);
            }
            send(exchange, ("<result>ok</result>" + answer(path, params)).getBytes(StandardCharsets.UTF_8));
        } catch (ServiceError e) {
            send(exchange, ("<result>error</result><description>" + esc(e.getMessage()) + "</description><error_type>"
                    + e.type + "</error_type><error_code>" + e.code + "</error_code>").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void parseParams(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String name = pair.substring(0, eq);
                String value = pair.substring(eq + 1);
                // The order payload is Base64 put into the URL as it is: '+' stays a '+'.
                params.put(name, name.equals("data") ? value : URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    /** Sends a picture as it is, and any other answer inside the response envelope. */
    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><response datetime=\"" + now + "\">"
                    + new String(body, StandardCharsets.UTF_8) + "</response>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String param(Map<String, String> params, String name) throws ServiceError {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new ServiceError("Missing parameter " + name, "request", 2);
        }
        return value;
    }

    private static long longParam(Map<String, String> params, String name) throws ServiceError {
        try {
            return Long.parseLong(param(params, name));
        } catch (NumberFormatException e) {
            throw new ServiceError("Wrong parameter " + name, "request", 2);
        }
    }

    private static <T> T require(T item, String what) throws ServiceError {
        if (item == null) {
            throw new ServiceError("Unknown " + what, "data", 3);
        }
        return item;
    }

    private Entity find(String section, String id) {
        try {
            return data.get(section).get(Long.parseLong(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static final Map<String, String> VERSIONS = Map.ofEntries(
            Map.entry("wt_users_versions", "users"), Map.entry("wt_rooms_versions", "rooms"),
            Map.entry("wt_tables_versions", "tables"), Map.entry("wt_menu_versions", "menus"),
            Map.entry("wt_menu_items_versions", "menu_items"), Map.entry("wt_r_menu_versions", "r_menus"),
            Map.entry("wt_r_menu_items_versions", "r_menu_items"),
            Map.entry("wt_nomenclature_versions", "nomenclature"),
            Map.entry("wt_nom_prices_versions2", "nom_prices"), Map.entry("wt_nom_mod_item_versions", "nom_modifiers"));

    /** Item requests; menu items of both menus share one id space, so one request serves both. */
    private static final Map<String, String[]> ITEMS = Map.of(
            "wt_user_item", new String[]{"users"}, "wt_room_item", new String[]{"rooms"},
            "wt_table_item", new String[]{"tables"}, "wt_menu_item", new String[]{"menus"},
            "wt_menu_item_item", new String[]{"menu_items", "r_menu_items"}, "wt_r_menu_item", new String[]{"r_menus"},
            "wt_nomenclature_item", new String[]{"nomenclature"}, "wt_nom_price_item2", new String[]{"nom_prices"},
            "wt_nom_mod_item", new String[]{"nom_modifiers"});

    private String answer(String path, Map<String, String> params) throws ServiceError {
        StringBuilder sb = new StringBuilder();
        if (VERSIONS.containsKey(path)) {
            for (Entity e : data.get(VERSIONS.get(path)).values()) {
                sb.append("<item id=\"").append(e.id()).append("\" version=\"").append(e.version).append("\"/>");
            }
            return sb.toString();
        }
        if (ITEMS.containsKey(path)) {
            for (String id : ids(params, "id")) {
                Entity e = null;
                for (String section : ITEMS.get(path)) {
                    e = (e != null) ? e : find(section, id);
                }
                sb.append(xml(require(e, "id " + id)));
            }
            return sb.toString();
        }
        switch (path) {
            case "wt_db_version":
                long user = params.containsKey("id_user") ? longParam(params, "id_user") : -1;
                return "<db_version>" + dbVersion + "</db_version>" + "<sys_server_version>" + root.getAttribute("sys_server_version")
                        + "</sys_server_version><server_ver>" + root.getAttribute("server_ver") + "</server_ver><company_name>"
                        + esc(root.getAttribute("company_name")) + "</company_name><currency>" + root.getAttribute("currency")
                        + "</currency><user_messages>" + messages(user).size() + "</user_messages>";
            case "wt_list_versions":
                for (Map.Entry<String, Long> type : typeVersions.entrySet()) {
                    sb.append("<item type=\"").append(type.getKey()).append("\" version=\"").append(type.getValue()).append("\"/>");
                }
                return sb.toString();
            case "wt_user_orders":
                for (Order order : userOrders(longParam(params, "id_user"), -1)) {
                    sb.append("<item id=\"").append(order.id).append("\" version=\"").append(order.version).append("\"/>");
                }
                return sb.toString();
            case "wt_order_content":
                for (String id : ids(params, "id_order")) {
                    sb.append(orderXml(order(id)));
                }
                return sb.toString();
            case "wt_table_orders":
                require(find("tables", param(params, "id_table")), "table");
                for (Order order : userOrders(longParam(params, "id_user"), longParam(params, "id_table"))) {
                    sb.append("<order id=\"").append(order.id).append("\" session_num=\"").append(order.id)
                            .append("\" precheck=\"").append(order.precheck ? 1 : 0).append("\" minutes=\"")
                            .append(minutes(order)).append("\" version=\"").append(order.version).append("\"/>");
                }
                return sb.toString();
            case "wt_all_room_stat":
                Map<Long, Integer> stat = new LinkedHashMap<>();
                for (Order order : userOrders(longParam(params, "id_user"), -1)) {
                    stat.merge(order.table, 1, Integer::sum);
                }
                stat.forEach((table, count) -> sb.append("<table id=\"").append(table).append("\" orders=\"").append(count).append("\"/>"));
                return sb.toString();
            case "wt_open_order":
                require(find("users", param(params, "id_user")), "user");
                require(find("tables", param(params, "id_table")), "table");
                Order order = newOrder(longParam(params, "id_user"), longParam(params, "id_table"));
                return "<new_order_id>" + order.id + "</new_order_id><session_num>" + order.id + "</session_num>";
            case "wt_send_order":
                return sendOrder(param(params, "data"));
            case "wt_precheck":
                Order printed = order(param(params, "id"));
                long tip = longParam(params, "id_tip");
                if (tip != 0) {
                    require(find("tips", String.valueOf(tip)), "tip");
                }
                printed.precheck = true;
                printed.tip = tip;
                changed(printed);
                return "<id_order>" + printed.id + "</id_order>";
            case "wt_tips":
                for (Entity e : data.get("tips").values()) {
                    sb.append(xml(e));
                }
                return sb.toString();
            case "wt_remove_order_position":
                long positionId = longParam(params, "id_order_position");
                for (Order o : orders.values()) {
                    if (o.positions.removeIf(p -> p.id == positionId)) {
                        changed(o);
                        return "<id_order_position>" + positionId + "</id_order_position>";
                    }
                }
                throw new ServiceError("Unknown order position " + positionId, "data", 3);
            case "wt_user_messages":
                for (Entity e : messages(longParam(params, "id_user"))) {
                    sb.append("<text_message id=\"").append(e.id()).append("\" datetime=\"").append(e.get("datetime"))
                            .append("\" source=\"").append(esc(e.get("source"))).append("\" content=\"")
                            .append(esc(e.element.getTextContent().trim())).append("\"/>");
                }
                return sb.toString();
            case "wt_confirm_message":
                Entity message = require(find("messages", param(params, "id_message")), "message");
                if (!message.get("id_user").equals(param(params, "id_user"))) {
                    throw new ServiceError("Not a message of this user", "data", 3);
                }
                confirmed.put(message.id(), true);
                dbVersion++;
                return "<id_message>" + message.id() + "</id_message>";
            case "wt_image":
            case "":
                Entity picture = require(find("images", param(params, "id")), "image");
                return "<image id=\"" + picture.id() + "\" img_type=\"" + picture.get("type").replace("image/", "")
                        + "\">" + picture.element.getTextContent().trim() + "</image>";
            default:
                throw new ServiceError("Unknown request " + path, "request", 4);
        }
    }

    private static List<String> ids(Map<String, String> params, String name) throws ServiceError {
        List<String> ids = new ArrayList<>();
        if (params.containsKey(name)) {
            ids.add(param(params, name));
        }
        for (int i = 0; params.containsKey("id" + i); i++) {
            ids.add(params.get("id" + i));
        }
        return ids;
    }

    private List<Entity> messages(long user) {
        List<Entity> res = new ArrayList<>();
        for (Entity e : data.get("messages").values()) {
            if (e.get("id_user").equals(String.valueOf(user)) && !confirmed.containsKey(e.id())) {
                res.add(e);
            }
        }
        return res;
    }

    private List<Order> userOrders(long user, long table) {
        List<Order> res = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.user == user && (table < 0 || order.table == table)) {
                res.add(order);
            }
        }
        return res;
    }

    private Order order(String id) throws ServiceError {
        try {
            return require(orders.get(Long.parseLong(id.trim())), "order " + id);
        } catch (NumberFormatException e) {
            throw new ServiceError("Unknown order " + id, "data", 3);
        }
    }

    private Order newOrder(long user, long table) {
        Order order = new Order();
        order.id = nextOrderId++;
        order.user = user;
        order.table = table;
        order.created = System.currentTimeMillis();
        orders.put(order.id, order);
        changed(order);
        return order;
    }

    /** Every change gets the next version, for the record, its type and the whole database. */
    private void changed(Order order) {
        order.version = ++dbVersion;
        typeVersions.put("orders", dbVersion);
    }

    private static long minutes(Order order) {
        return (System.currentTimeMillis() - order.created) / 60_000L;
    }

    private float price(long nom, long table) throws ServiceError {
        Entity room = require(find("tables", String.valueOf(table)), "table");
        return Float.parseFloat(require(find("nom_prices", String.valueOf(nom * 1000 + Long.parseLong(room.get("id_room")))),
                "price of " + nom).get("price"));
    }

    private void addPosition(Order order, Element item) throws ServiceError {
        Entity nom = require(find("nomenclature", item.getAttribute("id_nom")), "nomenclature " + item.getAttribute("id_nom"));
        Position p = new Position();
        p.id = nextPositionId++;
        p.nom = nom.id();
        p.name = nom.get("name");
        p.unit = nom.get("unit");
        p.qty = Float.parseFloat(item.getAttribute("quantity"));
        p.price = price(p.nom, order.table);
        p.curs = item.getAttribute("curs").isEmpty() ? 4 : Integer.parseInt(item.getAttribute("curs"));
        p.version = dbVersion + 1;
        for (Element mod : children(item, null)) {
            float qty = Float.parseFloat(mod.getAttribute("quantity"));
            float price = mod.getNodeName().equals("mod_nom") ? price(Long.parseLong(mod.getAttribute("id")), order.table) : 0;
            p.modSum += qty * price;
            p.mods.append("<").append(mod.getNodeName()).append(" id_mod=\"").append(mod.getAttribute("id_mod"))
                    .append("\" id=\"").append(mod.getAttribute("id")).append("\" quantity=\"").append(qty)
                    .append("\" price=\"").append(price).append("\"/>");
        }
        order.positions.add(p);
        changed(order);
    }

    private String sendOrder(String payload) throws ServiceError {
        Element sent;
        try {
            sent = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(Base64.getDecoder().decode(payload))).getDocumentElement();
        } catch (Exception e) {
            throw new ServiceError("Wrong order data: " + e.getMessage(), "request", 2);
        }
        Order order = order(sent.getAttribute("id_order"));
        if (order.precheck) {
            throw new ServiceError("The order has a precheck", "data", 5);
        }
        for (Element item : children(sent, null)) {
            addPosition(order, item);
        }
        return "<id_order>" + order.id + "</id_order>";
    }

    private String orderXml(Order order) {
        float summ = 0;
        StringBuilder positions = new StringBuilder();
        for (Position p : order.positions) {
            summ += p.qty * p.price + p.modSum;
            positions.append(String.format(Locale.US, "<position id_position=\"%d\" id_nom=\"%d\" name=\"%s\" unit=\"%s\" "
                            + "price=\"%.2f\" quantity=\"%s\" discount=\"0\" curs=\"%d\" printed=\"1\" cooked=\"0\" "
                            + "delivered=\"0\" version=\"%d\">%s</position>", p.id, p.nom, esc(p.name), esc(p.unit), p.price,
                    p.qty, p.curs, p.version, p.mods));
        }
        Entity table = data.get("tables").get(order.table);
        float percent = table.get("discount").isEmpty() ? 0 : Float.parseFloat(table.get("discount"));
        return String.format(Locale.US, "<order id_order=\"%d\" precheck=\"%d\" session_num=\"%d\" minutes=\"%d\" "
                        + "version=\"%d\" id_user=\"%d\" id_table=\"%d\" summ=\"%.2f\" discount_summ=\"%.2f\">%s</order>",
                order.id, order.precheck ? 1 : 0, order.id, minutes(order), order.version, order.user, order.table, summ,
                summ * percent / 100, positions);
    }

    private static String xml(Entity e) {
        return xml(e.element, " version=\"" + e.version + "\"");
    }

    private static String xml(Element el, String extra) {
        StringBuilder sb = new StringBuilder("<").append(el.getNodeName());
        for (int i = 0; i < el.getAttributes().getLength(); i++) {
            Node a = el.getAttributes().item(i);
            sb.append(" ").append(a.getNodeName()).append("=\"").append(esc(a.getNodeValue())).append("\"");
        }
        sb.append(extra).append(">");
        for (Element child : children(el, null)) {
            sb.append(xml(child, ""));
        }
        return sb.append("</").append(el.getNodeName()).append(">").toString();
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
