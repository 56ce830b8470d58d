// Stand-in backend for the app's API (Api.kt): the in-memory state, seeded from data.json, and a
// handler for each endpoint of Api.kt. Answers are computed from the state; requests change it.
package backend;

import backend.BackendServer.Part;
import backend.BackendServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Function;

class Store {
    private static final int PER_PAGE = 20;
    private static final String DATE = "dd.MM.yyyy HH:mm";
    private final JsonObject db;
    private final Map<String, JsonObject> cats = new HashMap<>(), rootOf = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int uploads;

    /** A failed answer: the status and {"type":"error","message":...}, which the app reads as Register. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static Fail bad(String message) {
        return new Fail(400, message);
    }

    Store(String dataFile) throws IOException {
        db = JsonParser.parseString(Files.readString(Paths.get(dataFile))).getAsJsonObject();
        for (JsonObject c : all("categories")) index(c, c);
    }

    private void index(JsonObject node, JsonObject root) {
        cats.put(s(node, "id"), node);
        rootOf.put(s(node, "id"), root);
        for (JsonObject c : list(arr(node, "subCats"))) index(c, root);
    }

    Object route(Req r) {
        if (r.method.equals("GET") && r.seg(0).equals("uploads") && files.containsKey(r.path)) return files.get(r.path);
        if (!List.of("ru", "uz", "oz").contains(r.seg(0))) throw new Fail(404, "Не найдено");
        String p = r.seg(3);
        switch (r.method + " " + r.seg(1) + "/" + r.seg(2)) {
            case "POST auth/register": return register(r);
            case "POST auth/login": return login(r);
            case "POST auth/reset": return reset(r);
            case "GET banner/list": return o("data", db.get("banners"));
            case "GET news/list": return o("data", db.get("news"));
            case "GET news/index": return o("data", List.of(need("news", p)));
            case "GET category/list": return categories(r.q("id"));
            case "GET category/announcements": return announcements(r, p);
            case "GET category/brands": case "GET announcement/brands": return brands(p);
            case "GET category/lineups": return lineups(r.qs("brands[]").isEmpty() ? strs(root(p), "brands") : r.qs("brands[]"));
            case "GET category/options": case "GET announcement/options": return options(p);
            case "GET announcement/lineups": return lineups(Set.of(s(need("brands", p), "id")));
            case "GET announcement/lineup": return o("data", arr(need("lineups", p), "options"));
            case "GET user/info": return user(auth(r));
            case "POST user/update": return userUpdate(r);
            case "GET user/notifications": return notifications(auth(r));
            case "GET user/chats": return o("data", chats(auth(r), false));
            case "POST user/messages": return messages(r);
            case "POST user/send-message": return sendMessage(r);
            case "POST user/review": return myReview(r, p);
            case "POST announcement/index": return myAds(r);
            case "POST announcement/show": return o("data", edit(own(r, p)));
            case "POST announcement/delete": return deleteAd(r, p);
            case "POST announcement/create": return saveAd(r, null);
            case "POST announcement/update": return saveAd(r, own(r, p));
            case "POST announcement/switch": return switchAd(r);
            case "POST announcement/delete-image": return deleteImage(r);
            case "POST announcement/boost": return boost(r, p);
            case "GET boost/list": return o("data", db.get("boosts"));
            case "GET announce/index": return announce(r, p);
            case "GET announce/show-number": return phones(phoneList(bump(need("ads", r.q("id")), "phone_viewed")));
            case "POST favorite/get-ids": return o("data", arr(auth(r), "favorites"));
            case "POST favorite/add": return favoriteAdd(r);
            case "POST favorite/show": return favorites(r);
            case "GET dealer/list": return dealers(r, "dealer", p);
            case "GET service/list": return dealers(r, "service", p);
            case "GET dealer/show": case "GET service/show": return dealerShow(r.seg(1), p);
            case "GET dealer/show-number": return phones(strs(need("dealers", r.q("id")), "phones"));
            case "GET service/reviews": return reviews(p);
            case "POST review/add": case "POST review/update": return saveReview(r, p);
            case "GET city/list": return o("data", db.get("cities"));
            case "GET map/radar": return o("data", where("radars", "city_id", r.q("city_id")));
            case "GET wiki/category": return o("data", db.get("wikiCategories"));
            case "GET wiki/list": return wikiBrands(r, p);
            case "GET wiki/show": return o("data", map(where("wikiModels", "brand_id", p), m -> pick(m, "id", "name")));
            case "GET wiki/lineup": return wikiInfo(p);
            case "GET forum/questions": return questions(r);
            case "POST forum/add-question": return addQuestion(r);
            case "GET forum/answers": return answers(r, p);
            case "POST forum/answerdelete": return deleteAnswer(r, p);
            case "POST forum/delete": return deleteQuestion(r, p);
            case "POST forum/answer": return addAnswer(r, p);
            default: throw new Fail(404, "Не найдено");
        }
    }

    // ---- accounts

    private Object register(Req r) {
        String username = r.part("username"), name = r.part("name");
        if (digits(username).length() < 9) throw bad("Введите номер телефона");
        if (name.isEmpty()) throw bad("Введите имя");
        if (byUsername(username) != null) throw bad("Этот номер уже зарегистрирован");
        add("users", o("id", nextId("users"), "username", username, "phone", username, "name", name, "password", newPassword(username),
                "balance", "0", "push", "1"));
        return ok("Пароль отправлен по SMS");
    }

    private Object login(Req r) {
        JsonObject u = byUsername(r.part("username"));
        if (u == null || !s(u, "password").equals(r.part("password"))) throw new Fail(401, "Неверный номер или пароль");
        String token = UUID.randomUUID().toString().replace("-", "");
        arr(u, "tokens").add(token);
        u.addProperty("fbToken", r.part("fbToken"));
        return o("type", "success", "token", token, "message", "Добро пожаловать, " + s(u, "name"));
    }

    private Object reset(Req r) {
        JsonObject u = byUsername(r.part("username"));
        if (u == null) throw new Fail(404, "Номер не найден");
        u.addProperty("password", newPassword(s(u, "username")));
        return ok("Новый пароль отправлен по SMS");
    }

    private String newPassword(String username) {
        String pw = String.valueOf(100000 + random.nextInt(900000));
        System.out.println("[SMS to " + username + "] Ваш пароль: " + pw); // stands in for the SMS
        return pw;
    }

    private JsonObject byUsername(String username) {
        String d = digits(username);
        for (JsonObject u : all("users")) if (!d.isEmpty() && digits(s(u, "username")).equals(d)) return u;
        return null;
    }

    private JsonObject viewer(Req r) {
        return find("users", "tokens", r.token);
    }

    private JsonObject auth(Req r) {
        JsonObject u = viewer(r);
        if (u == null) throw new Fail(401, "Требуется авторизация");
        return u;
    }

    private JsonObject user(JsonObject u) {
        return with(pick(u, "id", "name", "username", "avatar", "balance", "birthday", "city_id", "push", "ucard"), "phone", phone(u));
    }

    private static String phone(JsonObject u) {
        return s(u, "phone").isEmpty() ? s(u, "username") : s(u, "phone");
    }

    private Object userUpdate(Req r) {
        JsonObject u = auth(r);
        String pw = r.part("password"), phone = r.part("phone"), city = r.part("city_id");
        if (!pw.equals(r.part("password_confirm"))) throw bad("Пароли не совпадают");
        if (!pw.isEmpty() && pw.length() < 6) throw bad("Пароль короче 6 символов");
        if (!city.isEmpty() && find("cities", "id", city) == null) throw bad("Неизвестный город");
        JsonObject other = byUsername(phone);
        if (other != null && other != u) throw bad("Этот номер уже зарегистрирован");
        // The app shows the username in its phone field and logs in again with that field.
        if (!phone.isEmpty()) with(u, "phone", phone, "username", phone);
        for (String k : List.of("name", "city_id", "birthday", "ucard", "push", "fbToken", "password")) {
            if (!r.part(k).isEmpty() || k.equals("ucard")) u.addProperty(k, r.part(k));
        }
        Part avatar = r.file("file", "avatar");
        if (avatar != null) u.addProperty("avatar", save("avatars", avatar));
        return user(u);
    }

    // ---- catalogue

    private JsonObject category(String id) {
        if (!cats.containsKey(id)) throw new Fail(404, "Категория не найдена");
        return cats.get(id);
    }

    private JsonObject root(String id) {
        return rootOf.get(s(category(id), "id"));
    }

    private Set<String> subtree(String id) {
        Set<String> out = new HashSet<>(Set.of(id));
        for (JsonObject c : list(arr(category(id), "subCats"))) out.addAll(subtree(s(c, "id")));
        return out;
    }

    private Object categories(String id) {
        return o("data", map(id.isEmpty() ? all("categories") : List.of(category(id)), c -> {
            JsonObject root = rootOf.get(s(c, "id"));
            return with(pick(c, "id", "name", "icon"), "isService", root.get("isService"), "isSpecial", root.get("isSpecial"),
                    "types", arr(root, "types"), "subCats", map(list(arr(c, "subCats")),
                            x -> with(pick(x, "id", "name", "icon"), "hasChild", arr(x, "subCats").size() > 0)));
        }));
    }

    private Object brands(String catId) {
        Set<String> ids = strs(root(catId), "brands");
        return o("data", map(all("brands"), b -> ids.contains(s(b, "id")) ? b : null));
    }

    private Object lineups(Set<String> brandIds) {
        return o("data", map(all("lineups"), l -> brandIds.contains(s(l, "brand_id")) ? pick(l, "id", "name") : null));
    }

    private Object options(String catId) {
        Set<String> ids = strs(root(catId), "groups");
        return o("data", map(all("groups"), g -> ids.contains(s(g, "id"))
                ? with(pick(g, "type", "main"), "group", s(g, "name"), "group_id", s(g, "id"), "options", arr(g, "options")) : null));
    }

    // ---- ads

    private Object announcements(Req r, String catId) {
        Set<String> inCat = subtree(catId), brands = r.qs("brands[]"), lineups = r.qs("lineups[]");
        String cur = currency(r.q("currency")), type = r.q("type"), city = r.q("city_id");
        Map<String, Set<String>> groups = new HashMap<>();
        for (String f : r.qs("filters[]")) {
            int i = f.lastIndexOf('_');
            if (i > 0) groups.computeIfAbsent(f.substring(0, i), k -> new HashSet<>()).add(f.substring(i + 1));
        }
        String[] price = (r.q("price_range") + ":").split(":", -1);
        String owner = r.q("dealer").isEmpty() ? null : s(need("dealers", r.q("dealer")), "user_id");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject a : all("ads")) {
            boolean ok = "1".equals(s(a, "status")) && inCat.contains(s(a, "category_id"))
                    && (type.isEmpty() || type.equals(s(a, "type"))) && (city.isEmpty() || city.equals(s(a, "city_id")))
                    && (brands.isEmpty() || brands.contains(s(a, "brand_id"))) && (lineups.isEmpty() || lineups.contains(s(a, "lineup_id")))
                    && (owner == null || owner.equals(s(a, "user_id"))) && (!"1".equals(r.q("photo")) || !s(a, "mainImage").isEmpty())
                    && within(n(a, "km"), r.q("kmstart"), r.q("kmend"), s(a, "km").isEmpty())
                    && within(price(a, cur), price[0], price[1], "1".equals(s(a, "def_price")));
            for (Set<String> g : groups.values()) ok &= !Collections.disjoint(g, strs(a, "options"));
            if (ok) found.add(a);
        }
        String sort = r.q("s"), dir = r.q("sd");
        Comparator<JsonObject> c = sort.equals("p") ? Comparator.comparingDouble(a -> price(a, cur))
                : sort.equals("v") ? Comparator.comparingLong(a -> n(a, "viewed")) : Comparator.comparingLong(a -> time(s(a, "created")));
        if (dir.isEmpty() ? !sort.equals("p") : dir.equals("d")) c = c.reversed();
        if (sort.isEmpty()) c = Comparator.comparing((JsonObject a) -> !offer(a, "special_offer")).thenComparing(c);
        found.sort(c);
        return page(found, r.q("page"), a -> product(a, cur));
    }

    /** A value without a number (no mileage, negotiable price) fails any bound that is set. */
    private static boolean within(double v, String from, String to, boolean none) {
        return (from.isEmpty() || !none && v >= num(from)) && (to.isEmpty() || !none && v <= num(to));
    }

    private static String currency(String c) {
        return c.equalsIgnoreCase("usd") ? "usd" : "uzs";
    }

    private double price(JsonObject a, String cur) {
        double p = n(a, "price"), rate = db.get("rate").getAsDouble();
        return s(a, "currency").equals(cur) ? p : cur.equals("usd") ? p / rate : p * rate;
    }

    private static boolean offer(JsonObject a, String kind) {
        return n(a, kind + "_until") > System.currentTimeMillis();
    }

    /** One ad as the list and detail beans read it (PostInfoProduct, FavoriteProduct, the announce beans). */
    private JsonObject product(JsonObject a, String cur) {
        JsonObject u = need("users", s(a, "user_id")), dealer = find("dealers", "user_id", s(u, "id"));
        JsonArray main = new JsonArray(), other = new JsonArray(), photos = new JsonArray(), more = new JsonArray();
        if (!s(a, "mainImage").isEmpty()) photos.add(s(a, "mainImage"));
        for (JsonObject i : list(arr(a, "otherImages"))) {
            photos.add(s(i, "img"));
            more.add(s(i, "img"));
        }
        Set<String> chosen = strs(a, "options");
        for (JsonObject g : all("groups")) {
            List<JsonObject> opts = map(list(arr(g, "options")), x -> chosen.contains(s(x, "id")) ? x : null);
            if (!opts.isEmpty()) ("1".equals(s(g, "main")) ? main : other).add(o("group", with(pick(g, "id", "name"), "options", opts)));
        }
        String money = "1".equals(s(a, "def_price")) ? "Договорная" : group(Math.round(price(a, cur))) + (cur.equals("usd") ? " у.е." : " сум");
        return with(pick(a, "id", "name", "description", "warranty", "delivery", "mainImage", "viewed", "phone_viewed", "status",
                        "category_id", "type"),
                "mileage", s(a, "km").isEmpty() ? "" : group(n(a, "km")) + " км", "otherImages", more, "photos", photos,
                "price", money, "currency", cur, "addedAt", s(a, "created"), "city", s(find("cities", "id", s(a, "city_id")), "name"),
                "colored_offer", offer(a, "colored_offer"), "special_offer", offer(a, "special_offer"),
                "owner", o("id", s(u, "id"), "type", dealer == null ? "user" : "dealer", "name", s(dealer != null ? dealer : u, "name"),
                        "hasPhone", !phoneList(a).isEmpty(), "message_im", s(u, "id")),
                "mainOptions", main, "otherOptions", other);
    }

    /** A dealer's ads give the dealer's numbers, other ads the owner's one. */
    private List<String> phoneList(JsonObject a) {
        JsonObject dealer = find("dealers", "user_id", s(a, "user_id"));
        if (dealer != null && arr(dealer, "phones").size() > 0) return new ArrayList<>(strs(dealer, "phones"));
        String phone = phone(need("users", s(a, "user_id")));
        return phone.isEmpty() ? List.of() : List.of(phone);
    }

    /** No numbers gives no "phones": the app shows "phone_number_empty" only for a null list. */
    private static Object phones(Collection<String> list) {
        return o("phones", list.isEmpty() ? null : list);
    }

    private Object announce(Req r, String id) {
        JsonObject a = need("ads", id);
        if (!"1".equals(s(a, "status"))) throw new Fail(404, "Объявление снято");
        return o("data", List.of(product(bump(a, "viewed"), currency(r.q("currency")))));
    }

    private JsonObject own(Req r, String id) {
        return mine(r, "ads", id);
    }

    /** The record of coll with that id when the caller wrote it. */
    private JsonObject mine(Req r, String coll, String id) {
        JsonObject x = need(coll, id);
        if (!s(x, "user_id").equals(s(auth(r), "id"))) throw new Fail(403, "Нет доступа");
        return x;
    }

    private Object myAds(Req r) {
        String uid = s(auth(r), "id"), cat = r.q("cat_id");
        Set<String> inCat = cats.containsKey(cat) ? subtree(cat) : null;
        List<JsonObject> mine = map(all("ads"), a -> uid.equals(s(a, "user_id")) && (inCat == null || inCat.contains(s(a, "category_id"))) ? a : null);
        Collections.reverse(mine);
        return page(mine, r.q("page"), a -> product(a, s(a, "currency")));
    }

    private JsonObject edit(JsonObject a) {
        Function<String, JsonObject> tr = k -> o("ru", s(a, k));
        return with(pick(a, "id", "category_id", "brand_id", "lineup_id", "status", "km", "currency", "type", "mainImage"),
                "price", "1".equals(s(a, "def_price")) ? "" : s(a, "price"), "created_at", s(a, "created"),
                "colored_offer", offer(a, "colored_offer") ? "1" : "0", "special_offer", offer(a, "special_offer") ? "1" : "0",
                "otherImages", arr(a, "otherImages"), "options", arr(a, "options"), "translations", o("name", tr.apply("name"),
                        "description", tr.apply("description"), "warranty", tr.apply("warranty"), "delivery", tr.apply("delivery")));
    }

    private Object saveAd(Req r, JsonObject a) {
        JsonObject u = auth(r);
        String cat = r.q("category"), brand = r.q("brand"), lineup = r.q("lineup"), name = r.part("ProductTranslation[name][ru]");
        boolean defPrice = "1".equals(r.part("def_price"));
        String price = digits(r.part("Product[price]"));
        if (!cats.containsKey(cat)) throw bad("Выберите категорию");
        if (!strs(root(cat), "brands").isEmpty() && (brand.isEmpty() || lineup.isEmpty())) throw bad("Выберите марку и модель");
        if (!lineup.isEmpty() && !s(need("lineups", lineup), "brand_id").equals(brand)) throw bad("Модель другой марки");
        if (name.isEmpty()) throw bad("Введите название");
        if (!defPrice && price.isEmpty()) throw bad("Укажите цену");
        if (a == null) {
            add("ads", a = o("id", nextId("ads"), "user_id", s(u, "id"), "city_id", s(u, "city_id").isEmpty() ? "1" : s(u, "city_id"),
                    "status", "1", "viewed", "0", "phone_viewed", "0", "created", now()));
        }
        JsonArray options = new JsonArray(), more = arr(a, "otherImages");
        for (Part p : r.parts) {
            if (p.name.startsWith("options[") && p.filename == null) options.add(p.text().trim());
            if (p.filename == null || p.data.length == 0) continue;
            if (p.name.equals("mainImage")) a.addProperty("mainImage", save("ads", p));
            else more.add(o("id", more.size() == 0 ? 1 : n(more.get(more.size() - 1).getAsJsonObject(), "id") + 1, "img", save("ads", p)));
        }
        with(a, "category_id", cat, "brand_id", brand, "lineup_id", lineup, "name", name, "type", r.part("Product[type]"),
                "description", r.part("ProductTranslation[description][ru]"), "warranty", r.part("ProductTranslation[warranty][ru]"),
                "delivery", r.part("ProductTranslation[delivery][ru]"), "km", digits(r.part("Product[km]")), "price", defPrice ? "0" : price,
                "currency", currency(r.part("Product[currency]")), "def_price", defPrice ? "1" : "0", "options", options);
        if (s(a, "mainImage").isEmpty() && more.size() > 0) a.addProperty("mainImage", s(more.remove(0).getAsJsonObject(), "img"));
        return with(ok("Объявление сохранено"), "id", s(a, "id"));
    }

    private Object deleteAd(Req r, String id) {
        arr(db, "ads").remove(own(r, id));
        for (JsonObject u : all("users")) arr(u, "favorites").remove(new JsonPrimitive(id));
        return ok("Объявление удалено");
    }

    private Object switchAd(Req r) {
        String status = r.part("status");
        if (!status.equals("0") && !status.equals("1")) throw bad("Неверный статус");
        own(r, r.part("id")).addProperty("status", status);
        return ok(status.equals("1") ? "Объявление включено" : "Объявление отключено");
    }

    private Object deleteImage(Req r) {
        JsonArray images = arr(own(r, r.part("id")), "otherImages");
        for (JsonObject i : list(images)) {
            if (s(i, "id").equals(r.part("image_id"))) {
                images.remove(i);
                files.remove(s(i, "img"));
                return ok("Фото удалено");
            }
        }
        throw new Fail(404, "Фото не найдено");
    }

    /** A part named like a tariff's type, with the value "1", buys that tariff from the balance. */
    private Object boost(Req r, String id) {
        JsonObject a = own(r, id), u = auth(r), b = null;
        for (Part p : r.parts) if (b == null && "1".equals(p.text().trim())) b = find("boosts", "type", p.name);
        if (b == null) throw bad("Выберите тариф");
        if (n(u, "balance") < n(b, "price")) throw bad("Недостаточно средств");
        String key = s(b, "type") + "_until";
        u.addProperty("balance", String.valueOf(n(u, "balance") - n(b, "price")));
        a.addProperty(key, Math.max(n(a, key), System.currentTimeMillis()) + n(b, "duration_days") * 86_400_000L);
        return ok("Объявление продвигается");
    }

    // ---- favourites

    private Object favoriteAdd(Req r) {
        JsonArray fav = arr(auth(r), "favorites");
        JsonPrimitive id = new JsonPrimitive(s(need("ads", r.part("id")), "id"));
        boolean added = !fav.remove(id);
        if (added) fav.add(id);
        return o("added", added);
    }

    private Object favorites(Req r) {
        List<JsonObject> ads = new ArrayList<>();
        Map<String, JsonObject> roots = new LinkedHashMap<>();
        for (String id : strs(auth(r), "favorites")) {
            JsonObject a = find("ads", "id", id);
            if (a == null || !"1".equals(s(a, "status"))) continue;
            JsonObject root = root(s(a, "category_id"));
            roots.put(s(root, "id"), pick(root, "id", "name", "icon"));
            if (r.q("cat_id").isEmpty() || r.q("cat_id").equals(s(root, "id"))) ads.add(a);
        }
        Collections.reverse(ads);
        JsonObject page = page(ads, r.q("page"), a -> product(a, s(a, "currency")));
        return o("data", o("products", page.get("data"), "filter_categories", roots.values()), "meta", page.get("meta"));
    }

    // ---- dealers, services, reviews

    /** Dealers belong to top categories, services to sub-categories; the service list has no paging. */
    private Object dealers(Req r, String kind, String catId) {
        Set<String> inCat = subtree(kind.equals("dealer") ? s(root(catId), "id") : catId);
        String city = r.q("city_id");
        List<JsonObject> found = map(all("dealers"), d -> kind.equals(s(d, "kind")) && !Collections.disjoint(inCat, strs(d, "categories"))
                && (city.isEmpty() || city.equals(s(d, "city_id"))) ? d : null);
        return kind.equals("dealer") ? page(found, r.q("page"), this::dealer) : page(found, "1", Math.max(1, found.size()), this::dealer);
    }

    private Object dealerShow(String kind, String id) {
        JsonObject d = need("dealers", id);
        if (!kind.equals(s(d, "kind"))) throw new Fail(404, "Не найдено");
        return o("data", List.of(dealer(bump(d, "viewed"))));
    }

    private JsonObject dealer(JsonObject d) {
        List<JsonObject> rs = where("reviews", "dealer_id", s(d, "id"));
        double sum = 0;
        for (JsonObject x : rs) sum += n(x, "rating");
        String uid = s(d, "user_id");
        int ads = uid.isEmpty() ? 0 : map(all("ads"), a -> uid.equals(s(a, "user_id")) && "1".equals(s(a, "status")) ? a : null).size();
        return with(pick(d, "id", "name", "logo", "description", "address", "viewed", "geo_lat", "geo_lng"), "message_im", uid,
                "city", s(find("cities", "id", s(d, "city_id")), "name"), "announce_count", ads,
                "rating", rs.isEmpty() ? "0" : String.format(Locale.US, "%.1f", sum / rs.size()), "reviews_count", rs.size(),
                "hasPhone", arr(d, "phones").size() > 0, "schedule", db.get("schedule"));
    }

    private Object reviews(String dealerId) {
        List<JsonObject> rs = where("reviews", "dealer_id", s(need("dealers", dealerId), "id"));
        Collections.reverse(rs);
        return o("data", map(rs, x -> with(pick(x, "rating", "addedAt", "comment", "user_id"), "userName",
                s(find("users", "id", s(x, "user_id")), "name"))));
    }

    private JsonObject reviewOf(String uid, String dealerId) {
        for (JsonObject x : where("reviews", "dealer_id", s(need("dealers", dealerId), "id"))) if (uid.equals(s(x, "user_id"))) return x;
        return null;
    }

    private Object myReview(Req r, String dealerId) {
        JsonObject x = reviewOf(s(auth(r), "id"), dealerId);
        return o("data", x == null ? null : pick(x, "user_id", "rating", "comment"));
    }

    /** One review per user and dealer: add and update both write it. */
    private Object saveReview(Req r, String dealerId) {
        JsonObject u = auth(r), x = reviewOf(s(u, "id"), dealerId);
        long rating = Math.round(Double.parseDouble("0" + r.part("rating").replaceAll("[^0-9.]", "")));
        if (rating < 1 || rating > 5) throw bad("Оценка от 1 до 5");
        if (x == null) add("reviews", x = o("id", nextId("reviews"), "dealer_id", dealerId, "user_id", s(u, "id")));
        with(x, "rating", rating, "comment", r.part("comment"), "addedAt", now());
        return ok("Спасибо за отзыв");
    }

    // ---- chats and notifications

    /** The user's conversations, latest first; "im" is the other user's id, the count what they sent unread. */
    private List<JsonObject> chats(JsonObject u, boolean unreadOnly) {
        String me = s(u, "id");
        Map<String, Integer> unread = new LinkedHashMap<>();
        List<JsonObject> msgs = all("messages");
        Collections.reverse(msgs);
        for (JsonObject m : msgs) {
            if (!me.equals(s(m, "from")) && !me.equals(s(m, "to"))) continue;
            unread.merge(me.equals(s(m, "from")) ? s(m, "to") : s(m, "from"), me.equals(s(m, "to")) && !"true".equals(s(m, "read")) ? 1 : 0, Integer::sum);
        }
        List<JsonObject> out = new ArrayList<>();
        unread.forEach((peer, count) -> {
            JsonObject p = find("users", "id", peer);
            if (!unreadOnly || count > 0) out.add(o("name", s(p, "name"), "ava", s(p, "avatar"), "new_messages", count, "im", peer));
        });
        return out;
    }

    private Object messages(Req r) {
        String me = s(auth(r), "id");
        JsonObject peer = need("users", r.q("im"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : all("messages")) {
            boolean in = me.equals(s(m, "to")) && s(peer, "id").equals(s(m, "from"));
            if (!in && !(me.equals(s(m, "from")) && s(peer, "id").equals(s(m, "to")))) continue;
            if (in) m.addProperty("read", true);
            out.add(with(pick(m, "message", "hasFile", "fileType", "mime", "file", "geo", "created_at"), "type", in ? "in" : "out",
                    "ava", s(find("users", "id", s(m, "from")), "avatar")));
        }
        return o("data", o("chat", List.of(o("name", s(peer, "name"), "ava", s(peer, "avatar"), "new_messages", "0", "im", s(peer, "id"))),
                "messages", out));
    }

    private Object sendMessage(Req r) {
        String me = s(auth(r), "id"), to = s(need("users", r.part("im")), "id");
        Part f = r.file("file");
        if (me.equals(to)) throw bad("Это ваш номер");
        if (r.part("message").isEmpty() && f == null && r.part("geo").isEmpty()) throw bad("Пустое сообщение");
        add("messages", o("id", nextId("messages"), "from", me, "to", to, "message", r.part("message"), "hasFile", f == null ? "0" : "1",
                "fileType", r.part("fileType"), "mime", r.part("mime"), "file", f == null ? "" : save("chat", f), "geo", r.part("geo"),
                "created_at", now(), "read", false));
        return ok("Сообщение отправлено");
    }

    private Object notifications(JsonObject u) {
        List<JsonObject> forum = new ArrayList<>();
        for (JsonObject q : where("questions", "user_id", s(u, "id"))) {
            int fresh = map(where("answers", "question_id", s(q, "id")), x -> "true".equals(s(x, "read")) ? null : x).size();
            if (fresh > 0) forum.add(o("id", s(q, "id"), "theme", s(q, "question"), "new_answers", fresh));
        }
        return o("data", o("messages", chats(u, true), "forum", forum));
    }

    // ---- forum

    private JsonObject question(JsonObject q) {
        JsonObject u = find("users", "id", s(q, "user_id"));
        return with(pick(q, "id", "user_id", "question", "created_at"), "user_name", s(u, "name"), "user_photo", s(u, "avatar"),
                "answersCount", where("answers", "question_id", s(q, "id")).size());
    }

    private Object questions(Req r) {
        List<JsonObject> qs = all("questions");
        Collections.reverse(qs);
        return page(qs, r.q("page"), this::question);
    }

    private Object addQuestion(Req r) {
        if (r.part("question").isEmpty()) throw bad("Введите вопрос");
        add("questions", o("id", nextId("questions"), "user_id", s(auth(r), "id"), "question", r.part("question"), "created_at", now()));
        return ok("Вопрос опубликован");
    }

    /** The question's author reading it marks its answers read. */
    private Object answers(Req r, String id) {
        JsonObject q = need("questions", id);
        List<JsonObject> as = where("answers", "question_id", id);
        if (s(viewer(r), "id").equals(s(q, "user_id"))) for (JsonObject a : as) a.addProperty("read", true);
        JsonObject page = page(as, r.q("page"), a -> pick(a, "id", "user_id", "question_id", "answer", "created_at"));
        return o("data", o("question", List.of(question(q)), "answers", page.get("data")), "meta", page.get("meta"));
    }

    private Object addAnswer(Req r, String id) {
        JsonObject q = need("questions", id), u = auth(r);
        if (r.part("answer").isEmpty()) throw bad("Введите ответ");
        add("answers", o("id", nextId("answers"), "question_id", id, "user_id", s(u, "id"), "answer", r.part("answer"),
                "created_at", now(), "read", s(u, "id").equals(s(q, "user_id"))));
        return ok("Ответ опубликован");
    }

    private Object deleteAnswer(Req r, String id) {
        arr(db, "answers").remove(mine(r, "answers", id));
        return ok("Ответ удалён");
    }

    private Object deleteQuestion(Req r, String id) {
        arr(db, "questions").remove(mine(r, "questions", id));
        for (JsonObject a : where("answers", "question_id", id)) arr(db, "answers").remove(a);
        return ok("Вопрос удалён");
    }

    // ---- wiki

    private Object wikiBrands(Req r, String catId) {
        String q = r.q("q").toLowerCase(Locale.ROOT);
        return page(map(where("wikiBrands", "category_id", catId), b -> s(b, "name").toLowerCase(Locale.ROOT).contains(q) ? b : null),
                r.q("page"), b -> pick(b, "id", "name", "logo"));
    }

    private Object wikiInfo(String id) {
        JsonObject m = need("wikiModels", id);
        return o("data", List.of(with(pick(m, "id", "brand_id", "name", "description", "image"), "performances",
                map(list(arr(m, "specs")), g -> o("group", with(pick(g, "id", "name"), "options",
                        map(new ArrayList<>(strs(g, "options")), v -> o("name", v))))))));
    }

    // ---- helpers

    private JsonObject page(List<JsonObject> items, String pageArg, Function<JsonObject, JsonObject> f) {
        return page(items, pageArg, PER_PAGE, f);
    }

    /** One page (1-based; "0" and junk mean 1) under "data", with the totals under "meta". */
    private JsonObject page(List<JsonObject> items, String pageArg, int per, Function<JsonObject, JsonObject> f) {
        int from = (int) Math.min(items.size(), (Math.max(1, num(pageArg)) - 1) * per);
        return o("data", map(items.subList(from, Math.min(items.size(), from + per)), f),
                "meta", o("totalCount", items.size(), "perPage", per, "pageCount", (items.size() + per - 1) / per));
    }

    private static JsonObject ok(String message) {
        return o("type", "success", "message", message);
    }

    private String save(String dir, Part p) {
        String path = "/uploads/" + dir + "/" + (++uploads) + "-" + p.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(path, p.data);
        return path;
    }

    private static JsonObject bump(JsonObject x, String key) {
        x.addProperty(key, String.valueOf(n(x, key) + 1));
        return x;
    }

    private List<JsonObject> all(String coll) {
        return list(arr(db, coll));
    }

    private static List<JsonObject> list(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) out.add(e.getAsJsonObject());
        return out;
    }

    /** Everything in coll whose key equals value; an empty value matches all. */
    private List<JsonObject> where(String coll, String key, String value) {
        return map(all(coll), x -> value.isEmpty() || value.equals(s(x, key)) ? x : null);
    }

    /** The first record whose key equals value, or whose array under key holds it. */
    private JsonObject find(String coll, String key, String value) {
        for (JsonObject x : all(coll)) {
            if (!value.isEmpty() && (value.equals(s(x, key)) || x.get(key) instanceof JsonArray && strs(x, key).contains(value))) return x;
        }
        return null;
    }

    private JsonObject need(String coll, String id) {
        JsonObject x = find(coll, "id", id);
        if (x == null) throw new Fail(404, "Не найдено");
        return x;
    }

    private void add(String coll, JsonObject x) {
        arr(db, coll).add(x);
    }

    private String nextId(String coll) {
        long max = 0;
        for (JsonObject x : all(coll)) max = Math.max(max, n(x, "id"));
        return String.valueOf(max + 1);
    }

    private static <T> List<JsonObject> map(Collection<T> in, Function<T, JsonObject> f) {
        List<JsonObject> out = new ArrayList<>();
        for (T t : in) {
            JsonObject x = f.apply(t);
            if (x != null) out.add(x);
        }
        return out;
    }

    /** The array under key, created empty when the seed leaves it out. */
    private static JsonArray arr(JsonObject x, String key) {
        if (!x.has(key) || !x.get(key).isJsonArray()) x.add(key, new JsonArray());
        return x.getAsJsonArray(key);
    }

    private static Set<String> strs(JsonObject x, String key) {
        Set<String> out = new LinkedHashSet<>();
        for (JsonElement e : arr(x, key)) out.add(e.getAsString());
        return out;
    }

    static String s(JsonObject x, String key) {
        JsonElement e = x == null ? null : x.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long n(JsonObject x, String key) {
        return num(s(x, key));
    }

    private static long num(String v) {
        try {
            return (long) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String digits(String v) {
        return v.replaceAll("[^0-9]", "");
    }

    private static String group(long v) {
        return String.format(Locale.US, "%,d", v).replace(',', ' ');
    }

    private static String now() {
        return new SimpleDateFormat(DATE).format(new Date());
    }

    private static long time(String date) {
        Date d = new SimpleDateFormat(DATE).parse(date, new java.text.ParsePosition(0));
        return d == null ? 0 : d.getTime();
    }

    /** The listed keys of x, each as a string ("" when absent), as the app's beans expect. */
    private static JsonObject pick(JsonObject x, String... keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) out.addProperty(k, s(x, k));
        return out;
    }

    static JsonObject o(Object... kv) {
        return with(new JsonObject(), kv);
    }

    /** Puts key/value pairs into x; numbers become strings, as the app's beans expect. */
    private static JsonObject with(JsonObject x, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String key = (String) kv[i];
            if (v == null) x.add(key, JsonNull.INSTANCE);
            else if (v instanceof JsonElement) x.add(key, (JsonElement) v);
            else if (v instanceof Boolean) x.addProperty(key, (Boolean) v);
            else if (v instanceof Collection) x.add(key, array((Collection<?>) v));
            else x.addProperty(key, String.valueOf(v));
        }
        return x;
    }

    private static JsonArray array(Collection<?> items) {
        JsonArray a = new JsonArray();
        for (Object e : items) a.add(e instanceof JsonElement ? (JsonElement) e : new JsonPrimitive(String.valueOf(e)));
        return a;
    }
}
