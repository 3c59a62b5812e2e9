// Replaces the MiniMe web API (minime.api.url): token grants by migme token or refresh token, the
// item catalogue with its SVG art and PNG previews, profile, credits, purchases, Play receipts,
// gifts, devices and saved avatars.
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class MiniMeServer extends HttpStub {

    public static final String PACKAGE_NAME = "com.calvofen.minime";
    public static final int MAX_AVATARS = 12;
    public static final List<String> PARTS = Arrays.asList("face", "hair_front", "hair_back", "eyes", "mouth",
            "nose", "facial", "cheeks", "specs", "accessory", "top", "bottom", "shoes", "backdrop", "speech");
    private static final String[] COLOURS = {"f7d4b7", "534741", "534741", "4e3723", "f58d81", "000000",
            "000000", "000000", "534741", "ff6666", "be1e2d", "534741", "534741", "48cac2", "000000"};
    /** Per part: ellipse (1) or rectangle (0), x, y, width, height on the 400 x 400 canvas. */
    private static final int[][] SHAPES = {{1, 130, 40, 140, 160}, {0, 130, 30, 140, 45}, {0, 115, 40, 170, 140},
            {0, 160, 100, 80, 16}, {1, 180, 155, 40, 16}, {1, 192, 125, 16, 20}, {0, 165, 170, 70, 25},
            {1, 150, 140, 100, 14}, {0, 148, 96, 104, 26}, {1, 250, 30, 40, 40}, {0, 135, 200, 130, 95},
            {0, 145, 290, 110, 70}, {0, 140, 355, 120, 22}, {0, 20, 20, 360, 360}, {1, 270, 20, 110, 60}};

    public static class Item {
        public int id, price, priority;
        public String name, description, author, category, google_play_product_id, migme_product_id;
        public boolean published = true;
        public String created_at, updated_at;
    }

    public static final class Avatar {
        public final int id;
        public String name, updated_at;
        public final String created_at;
        public JsonObject data;

        Avatar(int id, String name, JsonObject data) {
            this.id = id;
            this.name = name;
            this.data = data;
            created_at = updated_at = now();
        }
    }

    public static final class Gift {
        public final String id, to, fromUserid, created_at;
        public final int itemId;
        public String collected_at;

        Gift(String id, String to, String fromUserid, int itemId) {
            this.id = id;
            this.to = to;
            this.fromUserid = fromUserid;
            this.itemId = itemId;
            created_at = now();
        }
    }

    public static final class User {
        public final int id;
        public final String migmeUserid, migmeUsername;
        public int credits;
        public final Set<Integer> owned = new LinkedHashSet<>();
        /** Newest first. */
        public final List<Avatar> avatars = new ArrayList<>();
        /** Device token to the registration body ({device_type, token, app_version}). */
        public final Map<String, JsonObject> devices = new LinkedHashMap<>();
        public JsonElement avatar;

        User(int id, String migmeUserid, String migmeUsername, int credits) {
            this.id = id;
            this.migmeUserid = migmeUserid;
            this.migmeUsername = migmeUsername;
            this.credits = credits;
        }
    }

    private final MigmeOAuthServer migme;
    private final Map<Integer, Item> items = new LinkedHashMap<>();
    private final Map<String, Integer> packs = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();
    private final List<Gift> gifts = new ArrayList<>();
    private final Set<String> orders = new HashSet<>();
    private final Map<String, byte[]> previews = new HashMap<>();
    private JsonArray newUserGifts;
    private int version, startingCredits, lastUser, lastAvatar, lastGift, lastPurchase;
    private String updatedAt;

    MiniMeServer(MigmeOAuthServer migme) {
        this.migme = migme;
    }

    public synchronized void reset() {
        JsonObject s = seed("minime.json");
        items.clear();
        packs.clear();
        users.clear();
        accessTokens.clear();
        refreshTokens.clear();
        gifts.clear();
        orders.clear();
        previews.clear();
        lastUser = lastAvatar = lastGift = lastPurchase = 0;
        version = s.get("version").getAsInt();
        updatedAt = str(s, "updated_at");
        startingCredits = s.get("starting_credits").getAsInt();
        for (Map.Entry<String, JsonElement> e : s.getAsJsonObject("credit_packs").entrySet()) {
            packs.put(e.getKey(), e.getValue().getAsInt());
        }
        for (JsonElement e : s.getAsJsonArray("items")) {
            Item it = GSON.fromJson(e, Item.class);
            items.put(it.id, it);
        }
        newUserGifts = s.getAsJsonArray("new_user_gifts");
    }

    public synchronized User user(String migmeUserid) {
        return users.get(migmeUserid);
    }

    /** The MiniMe user of a migme account, created on first use with the starting credits and gifts. */
    public synchronized User ensureUser(String migmeUserid) {
        User u = users.get(migmeUserid);
        if (u == null) {
            MigmeOAuthServer.Account a = migme.account(migmeUserid);
            if (a == null) {
                throw new IllegalArgumentException("unknown migme userid " + migmeUserid);
            }
            u = new User(++lastUser, migmeUserid, a.username, startingCredits);
            users.put(migmeUserid, u);
            for (JsonElement e : newUserGifts) {
                addGift(migmeUserid, str(e.getAsJsonObject(), "from"), e.getAsJsonObject().get("item_id").getAsInt());
            }
        }
        return u;
    }

    public synchronized Gift addGift(String toMigmeUserid, String fromMigmeUserid, int itemId) {
        Gift g = new Gift(String.valueOf(++lastGift), toMigmeUserid, fromMigmeUserid, itemId);
        gifts.add(g);
        return g;
    }

    /** Saves an avatar for the user, as the newest, with one item id per part of PARTS in its default colour. */
    public synchronized Avatar addAvatar(String migmeUserid, String name, int... partIds) {
        JsonObject data = new JsonObject();
        for (int p = 0; p < PARTS.size(); p++) {
            JsonObject part = new JsonObject();
            part.addProperty("id", partIds[p]);
            part.addProperty("color", COLOURS[p]);
            data.add(PARTS.get(p), part);
        }
        Avatar av = new Avatar(++lastAvatar, name, data);
        ensureUser(migmeUserid).avatars.add(0, av);
        return av;
    }

    public synchronized List<Gift> gifts() {
        return new ArrayList<>(gifts);
    }

    @Override
    void serve(Req r) throws IOException {
        if (r.route("GET /assets/items/*")) {
            asset(r, r.seg[2]);
            return;
        } else if (r.route("POST /oauth/token")) {
            grant(r);
            return;
        } else if (r.route("GET /v1/items/version")) {
            r.json(200, map("version", version, "updated_at", updatedAt));
            return;
        } else if (r.route("GET /v1/items")) {
            List<Object> out = new ArrayList<>();
            for (Item it : items.values()) {
                if (it.published && (r.param("category") == null || r.param("category").equals(it.category))) {
                    out.add(itemJson(it));
                }
            }
            r.json(200, out);
            return;
        }
        User u = r.bearer() == null ? null : accessTokens.get(r.bearer());
        if (u == null) {
            r.error(401, "missing or unknown access token");
        } else if (r.route("GET /v1/me/user")) {
            r.json(200, profile(u));
        } else if (r.route("PUT /v1/me/user")) {
            JsonObject user = r.json() == null ? null : r.json().getAsJsonObject("user");
            if (user != null && user.has("avatar")) {
                u.avatar = user.get("avatar");
            }
            r.json(200, map("migme_username", u.migmeUsername, "avatar", u.avatar));
        } else if (r.route("GET /v1/me/items")) {
            List<Object> out = new ArrayList<>();
            for (int id : u.owned) {
                out.add(itemJson(items.get(id)));
            }
            r.json(200, out);
        } else if (r.route("POST /v1/me/items")) {
            buy(r, u);
        } else if (r.route("POST /v1/me/receipts/google")) {
            receipt(r, u);
        } else if (r.route("GET /v1/me/gifts/received")) {
            List<Object> out = new ArrayList<>();
            for (Gift g : gifts) {
                if (g.to.equals(u.migmeUserid) && (g.collected_at != null) == "true".equals(r.param("collected"))) {
                    out.add(giftJson(g));
                }
            }
            r.json(200, out);
        } else if (r.route("PUT /v1/me/gifts/collect")) {
            collect(r, u);
        } else if (r.route("POST /v1/me/devices")) {
            JsonObject d = r.json();
            if (str(d, "token") == null) {
                r.error(400, "token missing");
            } else {
                u.devices.put(str(d, "token"), d);
                r.send(204, null, null);
            }
        } else if (r.route("DELETE /v1/me/devices/*")) {
            u.devices.remove(r.seg[3]);
            r.send(204, null, null);
        } else if (r.route("POST /v1/me/avatars")) {
            createAvatar(r, u);
        } else if (r.route("PUT /v1/me/avatars/*")) {
            updateAvatar(r, u, avatar(u, r.seg[3]));
        } else if (r.route("DELETE /v1/me/avatars/*")) {
            Avatar a = avatar(u, r.seg[3]);
            if (a == null) {
                r.error(404, "no such avatar");
            } else {
                u.avatars.remove(a);
                r.send(204, null, null);
            }
        } else {
            r.error(404, "not found");
        }
    }

    private void grant(Req r) throws IOException {
        String grant = r.param("grant_type"), userid = r.param("username"), refresh = r.param("refresh_token");
        User u = null;
        if ("password".equals(grant)) {
            String owner = migme.userIdFor(r.param("password"));
            if (owner != null && owner.equals(userid)) {
                u = ensureUser(owner);
                refresh = newToken();
            }
        } else if ("refresh_token".equals(grant)) {
            u = refresh == null ? null : refreshTokens.get(refresh);
            u = u != null && (userid == null || userid.equals(u.migmeUserid)) ? u : null;
        } else {
            r.json(400, map("error", "unsupported_grant_type"));
            return;
        }
        if (u == null) {
            r.json(400, map("error", "invalid_grant"));
            return;
        }
        String access = newToken();
        accessTokens.put(access, u);
        refreshTokens.put(refresh, u);
        r.json(200, map("access_token", access, "token_type", "bearer", "refresh_token", refresh));
    }

    private void buy(Req r, User u) throws IOException {
        Item it = items.get(number(r.param("item_id")));
        if (it == null || !it.published) {
            r.error(404, "unknown item");
        } else if (u.owned.contains(it.id)) {
            r.error(409, "item already owned");
        } else if (u.credits < it.price) {
            r.error(402, "not enough credits");
        } else {
            u.credits -= it.price;
            u.owned.add(it.id);
            r.json(200, map("id", ++lastPurchase, "user_id", u.id, "item_id", it.id, "credits", u.credits));
        }
    }

    private void receipt(Req r, User u) throws IOException {
        JsonObject p = r.json();
        Integer credits = packs.get(str(p, "productId"));
        if (credits == null || str(p, "orderId") == null || !PACKAGE_NAME.equals(str(p, "packageName"))
                || !"0".equals(str(p, "purchaseState"))) {
            r.error(400, "not a purchase of a known credit pack");
            return;
        }
        if (orders.add(str(p, "orderId"))) {
            u.credits += credits;
        }
        r.json(200, profile(u));
    }

    private void collect(Req r, User u) throws IOException {
        JsonObject body = r.json();
        JsonArray ids = body == null || !body.has("ids") ? null : body.getAsJsonArray("ids");
        if (ids == null) {
            r.error(400, "ids missing");
            return;
        }
        List<Object> out = new ArrayList<>();
        for (JsonElement id : ids) {
            for (Gift g : gifts) {
                if (g.id.equals(id.getAsString()) && g.to.equals(u.migmeUserid) && g.collected_at == null) {
                    g.collected_at = now();
                    if (!u.owned.add(g.itemId)) {
                        u.credits += items.get(g.itemId).price;
                    }
                    out.add(giftJson(g));
                }
            }
        }
        r.json(200, out);
    }

    private void createAvatar(Req r, User u) throws IOException {
        JsonObject a = r.json() == null ? null : r.json().getAsJsonObject("avatar");
        String bad = a == null ? "avatar missing" : checkData(u, a.get("data"));
        if (bad == null && u.avatars.size() >= MAX_AVATARS) {
            bad = "at most " + MAX_AVATARS + " avatars";
        }
        if (bad != null) {
            r.error(422, bad);
            return;
        }
        String name = str(a, "name");
        Avatar av = new Avatar(++lastAvatar, name == null ? u.migmeUsername : name, a.getAsJsonObject("data"));
        u.avatars.add(0, av);
        r.json(201, avatarJson(u, av));
    }

    private void updateAvatar(Req r, User u, Avatar av) throws IOException {
        JsonObject a = r.json() == null ? null : r.json().getAsJsonObject("avatar");
        String bad = av == null ? "no such avatar" : a == null ? "avatar missing"
                : a.has("data") ? checkData(u, a.get("data")) : null;
        if (bad != null) {
            r.error(av == null ? 404 : 422, bad);
            return;
        }
        if (a.has("data")) {
            av.data = a.getAsJsonObject("data");
        }
        if (str(a, "name") != null) {
            av.name = str(a, "name");
        }
        av.updated_at = now();
        r.json(200, avatarJson(u, av));
    }

    /** Why the avatar data is not acceptable, or null: all 15 parts, each a bundled or owned id. */
    private static String checkData(User u, JsonElement data) {
        if (data == null || !data.isJsonObject()) {
            return "data missing";
        }
        for (String part : PARTS) {
            JsonElement p = data.getAsJsonObject().get(part);
            JsonObject o = p != null && p.isJsonObject() ? p.getAsJsonObject() : null;
            Integer id = o == null ? null : number(str(o, "id"));
            if (id == null) {
                return "part " + part + " missing";
            }
            if ((id < -409 || id > -1) && !u.owned.contains(id)) {
                return "item " + id + " of " + part + " not owned";
            }
            String c = str(o, "color");
            if (c != null && !c.matches("null|[0-9a-fA-F]{6}")) {
                return "bad color " + c + " of " + part;
            }
        }
        return null;
    }

    private static Integer number(String s) {
        try {
            return s == null ? null : Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Avatar avatar(User u, String id) {
        for (Avatar a : u.avatars) {
            if (String.valueOf(a.id).equals(id)) {
                return a;
            }
        }
        return null;
    }

    private Map<String, Object> profile(User u) {
        List<Object> avatars = new ArrayList<>();
        for (Avatar a : u.avatars) {
            avatars.add(avatarJson(u, a));
        }
        return map("migme_username", u.migmeUsername, "credits", u.credits, "avatar", u.avatar, "avatars", avatars);
    }

    private static Map<String, Object> avatarJson(User u, Avatar a) {
        return map("id", a.id, "name", a.name, "user_id", u.id, "created_at", a.created_at,
                "updated_at", a.updated_at, "data", a.data);
    }

    private Map<String, Object> giftJson(Gift g) {
        MigmeOAuthServer.Account from = g.fromUserid == null ? null : migme.account(g.fromUserid);
        return map("id", g.id, "item_id", g.itemId, "created_at", g.created_at, "collected_at", g.collected_at,
                "from_user", from == null ? null : map("migme_id", from.userid, "migme_username", from.username),
                "item", itemJson(items.get(g.itemId)));
    }

    private Map<String, Object> itemJson(Item it) {
        String art = baseUrl() + "/assets/items/" + it.name, stamp = "?" + Instant.parse(it.updated_at).getEpochSecond();
        return map("id", it.id, "name", it.name, "description", it.description, "author", it.author,
                "category", it.category, "price", it.price, "priority", it.priority, "published", it.published,
                "image_url", art + ".svg" + stamp, "preview_svg_url", art + "_preview.svg" + stamp,
                "preview_image_url", art + "_preview.png" + stamp,
                "google_play_product_id", it.google_play_product_id, "migme_product_id", it.migme_product_id,
                "created_at", it.created_at, "updated_at", it.updated_at);
    }

    private void asset(Req r, String file) throws IOException {
        boolean png = file.endsWith("_preview.png"), preview = png || file.endsWith("_preview.svg");
        Item it = null;
        for (Item i : items.values()) {
            if (file.equals(i.name + (preview ? file.substring(file.length() - 12) : ".svg"))) {
                it = i;
            }
        }
        if (it == null) {
            r.error(404, "not found");
            return;
        }
        int p = PARTS.indexOf(it.category);
        int[] s = shape(it, preview);
        if (png) {
            if (!previews.containsKey(it.name)) {
                previews.put(it.name, png(s, COLOURS[p]));
            }
            r.send(200, "image/png", previews.get(it.name));
        } else {
            String c = "fill=\"#" + COLOURS[p] + "\"/>";
            String body = s[0] == 1
                    ? "<ellipse cx=\"" + (s[1] + s[3] / 2) + "\" cy=\"" + (s[2] + s[4] / 2) + "\" rx=\"" + s[3] / 2 + "\" ry=\"" + s[4] / 2 + "\" " + c
                    : "<rect x=\"" + s[1] + "\" y=\"" + s[2] + "\" width=\"" + s[3] + "\" height=\"" + s[4] + "\" " + c;
            r.send(200, "image/svg+xml", ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"400\" height=\"400\" "
                    + "viewBox=\"0 0 400 400\">" + body + "</svg>").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The item's shape: where its part sits, grown a little per item; for previews centred and enlarged. */
    private static int[] shape(Item it, boolean preview) {
        int[] s = SHAPES[PARTS.indexOf(it.category)].clone();
        int g = Math.floorMod(it.id, 4) * 4;
        s[1] -= g;
        s[2] -= g;
        s[3] += 2 * g;
        s[4] += 2 * g;
        if (preview) {
            double k = 300.0 / Math.max(s[3], s[4]);
            s[3] = (int) Math.round(s[3] * k);
            s[4] = (int) Math.round(s[4] * k);
            s[1] = (400 - s[3]) / 2;
            s[2] = (400 - s[4]) / 2;
        }
        return s;
    }

    private static byte[] png(int[] s, String colour) throws IOException {
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.scale(0.5, 0.5);
        g.setColor(new Color(Integer.parseInt(colour, 16)));
        g.fill(s[0] == 1 ? new Ellipse2D.Double(s[1], s[2], s[3], s[4]) : new Rectangle2D.Double(s[1], s[2], s[3], s[4]));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
