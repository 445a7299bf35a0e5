// Stand-in for the app's shop server (GlobalData.ServerHost), used by the tests and by the
// README start command. Every reply is computed from stubs/shop-data.json and this server's own
// state (likes, feedback); every picture it serves is stubs/placeholder.jpg.
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ShopServer {

    // A refused request: the status code goes back to the caller with the message as text.
    private static class Refuse extends RuntimeException {
        final int Code;

        Refuse(int code, String message) {
            super(message);
            Code = code;
        }
    }

    private static final Pattern ProductTag = Pattern.compile("\\[P\\]([^\\[]*)");

    private final HttpServer Server;
    private final ExecutorService Pool;
    private final byte[] Picture;
    private final JSONObject WebSettings;
    private final List<JSONObject> Classes;
    private final Map<String, JSONObject> GoodsMap = new LinkedHashMap<>();
    private final Map<String, JSONObject> StrategyMap = new LinkedHashMap<>();
    private final List<JSONObject> Questions;
    private final List<String[]> Feedbacks = new ArrayList<>();

    private ShopServer(File dataFile) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        Picture = Files.readAllBytes(new File(dataFile.getAbsoluteFile().getParentFile(), "placeholder.jpg").toPath());
        WebSettings = data.getJSONObject("WebSettings");
        Classes = Rows(data.getJSONArray("Classes"));
        for (JSONObject o : Rows(data.getJSONArray("Goods"))) GoodsMap.put(o.getString("id"), o);
        for (JSONObject o : Rows(data.getJSONArray("Strategies"))) StrategyMap.put(o.getString("id"), o);
        Questions = Rows(data.getJSONArray("Questions"));

        Pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ShopServer");
            t.setDaemon(true);
            return t;
        });
        Server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        Server.createContext("/", this::Handle);
        Server.setExecutor(Pool);
    }

    /** Loads fresh data and starts a new server on a free local port. */
    public static ShopServer Start() {
        File data = FindDataFile();
        try {
            ShopServer s = new ShopServer(data);
            s.Server.start();
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("ShopServer cannot start: " + e, e);
        }
    }

    public String GetHost() {
        return "http://127.0.0.1:" + Server.getAddress().getPort() + "/";
    }

    public void Stop() {
        Server.stop(0);
        Pool.shutdownNow();
    }

    public synchronized List<String[]> GetFeedbacks() {
        return new ArrayList<>(Feedbacks);
    }

    public synchronized int GetGoodsLikeNum(String goodsId) {
        return GoodsMap.get(goodsId).optInt("like");
    }

    public synchronized int GetStrategyLikeNum(String strategyId) {
        return StrategyMap.get(strategyId).optInt("like");
    }

    private static File FindDataFile() {
        String prop = System.getProperty("shopserver.data");
        if (prop != null && !prop.isEmpty()) return new File(prop);
        File f = new File("stubs/shop-data.json");
        if (f.isFile()) return f;
        f = new File("../stubs/shop-data.json");
        if (f.isFile()) return f;
        throw new IllegalStateException("shop-data.json not found; set -Dshopserver.data");
    }

    // ---- HTTP ----

    private void Handle(HttpExchange ex) throws IOException {
        try {
            // The app asks for "//strategy/1.jpg", which URI reads as an authority, so the path is
            // taken from the whole raw part. "+" stays a plus; only %XX escapes are decoded.
            String raw = ex.getRequestURI().getRawSchemeSpecificPart().split("\\?")[0];
            String path = URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
            while (path.startsWith("/")) path = path.substring(1);

            if (path.startsWith("Services/")) {
                if (!ex.getRequestMethod().equals("POST")) throw new Refuse(405, "POST only");
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject reply;
                synchronized (this) {
                    reply = CallService(path.substring("Services/".length()), ParseForm(body));
                }
                Send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                if (!ex.getRequestMethod().equals("GET")) throw new Refuse(405, "GET only");
                String type = path.endsWith(".zip") ? "application/zip" : "image/jpeg";
                byte[] file;
                synchronized (this) {
                    file = ServeFile(path);
                }
                Send(ex, 200, type, file);
            }
        } catch (Refuse r) {
            Send(ex, r.Code, "text/plain; charset=utf-8", r.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Send(ex, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void Send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> ParseForm(String body) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    // ---- files ----

    private byte[] ServeFile(String path) throws Exception {
        if (path.equals("cls_img.zip")) return ClassZip();
        if (path.equals("app/splash" + WebSettings.getString("5") + ".jpg")) return Picture;

        Matcher m = Pattern.compile("strategy/(\\d+)\\.jpg").matcher(path);
        if (m.matches() && StrategyMap.containsKey(m.group(1))) return Picture;

        // p-1-<class>/<keyword>/<goods>, p-2-<class>/<keyword>/<goods>/<picture>
        if (path.startsWith("p-1-") || path.startsWith("p-2-")) {
            boolean detail = path.startsWith("p-2-");
            String[] parts = path.substring(4).split("/", detail ? 4 : 3);
            if (parts.length == (detail ? 4 : 3)) {
                JSONObject g = GoodsMap.get(parts[2]);
                if (g != null && parts[0].equals(g.getString("class")) && parts[1].equals(g.getString("keyword"))) {
                    if (!detail) return Picture;
                    // A picture in the goods' "lost" list has no file here.
                    if (g.has("lost") && Strings(g.getJSONArray("lost")).contains(parts[3])) throw new Refuse(404, "lost " + path);
                    if (Strings(g.getJSONArray("slist")).contains(parts[3])
                            || Strings(g.getJSONArray("clist")).contains(parts[3])) return Picture;
                }
            }
        }
        throw new Refuse(404, "no file " + path);
    }

    private byte[] ClassZip() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            for (JSONObject c : Classes) {
                if (c.getInt("parent") == 0) continue;
                zip.putNextEntry(new ZipEntry(c.getInt("id") + ".jpg"));
                zip.write(Picture);
                zip.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    // ---- services ----

    private JSONObject CallService(String file, Map<String, String> p) throws Exception {
        String method = p.getOrDefault("method", "");
        switch (file + "/" + method) {
            case "BasicService.ashx/GetBaseData": return GetBaseData();
            case "BasicService.ashx/GetLiwuClass": return GetLiwuClass();
            case "BasicService.ashx/AddFeedback": return AddFeedback(p);
            case "StrategyService.ashx/GetLatestStrategy": return StrategyList(new ArrayList<>(StrategyMap.values()));
            case "StrategyService.ashx/GetStrategyList": return GetStrategyList(p);
            case "StrategyService.ashx/GetStrategyByID": return ListOf(ByIds(StrategyMap, Need(p, "i")), false);
            case "StrategyService.ashx/GetStrategyInfo": return GetStrategyInfo(p);
            case "StrategyService.ashx/ChangeLikeStrategy": return ChangeLike(StrategyMap, p);
            case "GoodsService.ashx/GetClassItems": return GetClassItems(p);
            case "GoodsService.ashx/GetMostGoods": return GetMostGoods(p);
            case "GoodsService.ashx/GetGoodsByID": return ListOf(ByIds(GoodsMap, Need(p, "i")), true);
            case "GoodsService.ashx/GetGoodsInfo": return GetGoodsInfo(p);
            case "GoodsService.ashx/ChangeLike": return ChangeLike(GoodsMap, p);
            case "QuestionService.ashx/GetQuestion": return GetQuestion(p);
            case "QuestionService.ashx/GetQusProduct": return GetQusProduct(p);
            default: throw new Refuse(404, "no service " + file + " method " + method);
        }
    }

    private JSONObject GetBaseData() throws Exception {
        // Settings in id order, each {"i":id,"v":value}.
        Map<Integer, String> sorted = new TreeMap<>();
        for (Iterator<String> it = WebSettings.keys(); it.hasNext(); ) {
            String key = it.next();
            sorted.put(Integer.parseInt(key), WebSettings.getString(key));
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, String> e : sorted.entrySet())
            list.put(new JSONObject().put("i", e.getKey()).put("v", e.getValue()));
        return new JSONObject().put("List", list);
    }

    private JSONObject GetLiwuClass() throws Exception {
        // Top-level classes first, so each child finds its parent already listed.
        JSONArray list = new JSONArray();
        for (int pass = 0; pass < 2; pass++) {
            for (JSONObject c : Classes) {
                if ((c.getInt("parent") == 0) != (pass == 0)) continue;
                list.put(new JSONObject().put("c", c.getString("name")).put("p", c.getInt("parent")).put("i", c.getInt("id")));
            }
        }
        return new JSONObject().put("List", list);
    }

    private JSONObject AddFeedback(Map<String, String> p) throws Exception {
        String n = Need(p, "n");
        String t = Need(p, "t");
        if (n.trim().isEmpty()) throw new Refuse(400, "empty feedback");
        Feedbacks.add(new String[]{n, t});
        return new JSONObject();
    }

    private JSONObject GetStrategyList(Map<String, String> p) throws Exception {
        int group = NeedInt(p, "i");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject s : StrategyMap.values()) {
            JSONArray groups = s.getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++)
                if (groups.getInt(i) == group) rows.add(s);
        }
        if (rows.isEmpty()) throw new Refuse(404, "no group " + group);
        return StrategyList(rows);
    }

    // Newest first by date; equal dates keep data order.
    private static JSONObject StrategyList(List<JSONObject> rows) throws Exception {
        rows.sort(Comparator.comparing((JSONObject s) -> s.optString("date")).reversed());
        return ListOf(rows, false);
    }

    private JSONObject GetStrategyInfo(Map<String, String> p) throws Exception {
        JSONObject s = Find(StrategyMap, Need(p, "i"));
        String content = s.getString("content");
        // The goods named by the content's [P] blocks, each once.
        JSONArray goods = new JSONArray();
        Set<String> seen = new HashSet<>();
        Matcher m = ProductTag.matcher(content);
        while (m.find()) {
            String id = m.group(1).trim();
            if (GoodsMap.containsKey(id) && seen.add(id)) goods.put(GoodsRow(GoodsMap.get(id)));
        }
        return new JSONObject()
                .put("StrategyName", s.getString("name"))
                .put("LikeNum", String.valueOf(s.getInt("like")))
                .put("StrategyContent", content)
                .put("GoodsList", goods);
    }

    private JSONObject GetClassItems(Map<String, String> p) throws Exception {
        int cls = NeedInt(p, "i");
        boolean known = false;
        for (JSONObject c : Classes) known |= c.getInt("id") == cls;
        if (!known) throw new Refuse(404, "no class " + cls);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject g : GoodsMap.values())
            if (g.getInt("class") == cls) rows.add(g);
        return ListOf(rows, true);
    }

    private JSONObject GetMostGoods(Map<String, String> p) throws Exception {
        int t = NeedInt(p, "t");
        Comparator<JSONObject> order;
        if (t == 1) order = Comparator.comparingInt((JSONObject g) -> g.optInt("like")).reversed();
        else if (t == 2) order = Comparator.comparing((JSONObject g) -> g.optString("date")).reversed();
        else if (t == 3) order = Comparator.comparingInt((JSONObject g) -> g.optInt("price"));
        else throw new Refuse(400, "bad t " + t);
        List<JSONObject> rows = new ArrayList<>(GoodsMap.values());
        rows.sort(order);
        return ListOf(rows.subList(0, Math.min(20, rows.size())), true);
    }

    private JSONObject GetGoodsInfo(Map<String, String> p) throws Exception {
        JSONObject g = Find(GoodsMap, Need(p, "i"));
        return new JSONObject()
                .put("ClassID", g.getInt("class"))
                .put("Keyword", g.getString("keyword"))
                .put("NewName", g.getString("name"))
                .put("Price", g.getInt("price"))
                .put("SubTitle", g.getString("sub"))
                .put("SList", new JSONArray(Strings(g.getJSONArray("slist"))))
                .put("CList", new JSONArray(Strings(g.getJSONArray("clist"))));
    }

    // o "1" adds one like, "2" takes one away (never below 0).
    private static JSONObject ChangeLike(Map<String, JSONObject> map, Map<String, String> p) throws Exception {
        JSONObject row = Find(map, Need(p, "i"));
        String o = Need(p, "o");
        int like = row.getInt("like");
        if (o.equals("1")) like++;
        else if (o.equals("2")) like = Math.max(0, like - 1);
        else throw new Refuse(400, "bad o " + o);
        row.put("like", like);
        return new JSONObject();
    }

    private JSONObject GetQuestion(Map<String, String> p) throws Exception {
        int parent = NeedInt(p, "p");
        NeedInt(p, "g");
        NeedInt(p, "a");
        NeedInt(p, "r");
        // e: ids already shown at this step, "9a7a3", or "a" for none.
        Set<Integer> shown = new HashSet<>();
        for (String id : Need(p, "e").split("a")) {
            if (id.isEmpty()) continue;
            try {
                shown.add(Integer.parseInt(id));
            } catch (NumberFormatException e) {
                throw new Refuse(400, "bad e");
            }
        }
        List<JSONObject> left = new ArrayList<>();
        for (JSONObject q : Questions)
            if (q.getInt("parent") == parent && !shown.contains(q.getInt("id"))) left.add(q);
        if (left.isEmpty()) throw new Refuse(404, "no question left under " + parent);

        JSONObject q = left.get(0);
        JSONArray options = new JSONArray();
        for (JSONObject o : Rows(q.getJSONArray("options")))
            options.put(new JSONObject().put("i", o.getInt("i")).put("o", o.getString("o"))
                    .put("r", o.getInt("r")).put("p", o.optString("p", "")));
        return new JSONObject()
                .put("TotalNum", left.size())
                .put("QusID", q.getInt("id"))
                .put("Question", q.getString("text"))
                .put("SelectType", q.getInt("type"))
                .put("OptionList", options);
    }

    private JSONObject GetQusProduct(Map<String, String> p) throws Exception {
        NeedInt(p, "g");
        NeedInt(p, "a");
        // p: ProductInfos joined by ';'; a goods matches when it carries any of them as a tag.
        Set<String> wanted = new HashSet<>();
        for (String info : Need(p, "p").split(";"))
            if (!info.trim().isEmpty()) wanted.add(info.trim());
        if (wanted.isEmpty()) throw new Refuse(400, "empty p");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject g : GoodsMap.values())
            if (!Collections.disjoint(wanted, Strings(g.getJSONArray("tags")))) rows.add(g);
        if (rows.isEmpty()) throw new Refuse(404, "no goods for " + wanted);
        return ListOf(rows, true);
    }

    // ---- helpers ----

    private static JSONObject GoodsRow(JSONObject g) throws Exception {
        return new JSONObject().put("i", g.getString("id")).put("n", g.getString("name"))
                .put("p", g.getInt("price")).put("l", g.getInt("like"))
                .put("k", g.getString("keyword")).put("c", g.getInt("class"));
    }

    private static JSONObject StrategyRow(JSONObject s) throws Exception {
        return new JSONObject().put("i", s.getInt("id")).put("n", s.getString("name")).put("l", s.getInt("like"));
    }

    private static JSONObject ListOf(List<JSONObject> rows, boolean goods) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject r : rows) list.put(goods ? GoodsRow(r) : StrategyRow(r));
        return new JSONObject().put("List", list);
    }

    // "3a1a2" → the rows in that order; any unknown id refuses the whole request.
    private static List<JSONObject> ByIds(Map<String, JSONObject> map, String ids) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (String id : ids.split("a")) {
            if (!id.isEmpty()) rows.add(Find(map, id));
        }
        if (rows.isEmpty()) throw new Refuse(400, "no ids");
        return rows;
    }

    private static JSONObject Find(Map<String, JSONObject> map, String id) {
        JSONObject row = map.get(id);
        if (row == null) throw new Refuse(404, "unknown id " + id);
        return row;
    }

    private static String Need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null) throw new Refuse(400, "missing " + key);
        return v;
    }

    private static int NeedInt(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(Need(p, key).trim());
        } catch (NumberFormatException e) {
            throw new Refuse(400, "bad " + key);
        }
    }

    private static List<JSONObject> Rows(JSONArray a) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
        return list;
    }

    private static List<String> Strings(JSONArray a) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.getString(i));
        return list;
    }
}
