// Replaces the CalvoFen web API (v2): e-mail sign-in and the status-photo upload, whose PNGs it
// also serves under /photos/<n>.png.
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalvoFenServer extends HttpStub {

    public static final class Account {
        public final int id;
        public final String email, password;

        Account(int id, String email, String password) {
            this.id = id;
            this.email = email;
            this.password = password;
        }
    }

    /**
     * Accounts, tokens and photos live only in memory. reset reloads the seed accounts and drops
     * every token and photo, so nothing outlasts a test.
     */
    private final List<Account> users = new ArrayList<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final List<byte[]> photos = new ArrayList<>();
    private final Map<Integer, Integer> statusPhotos = new HashMap<>();

    public synchronized void reset() {
        users.clear();
        tokens.clear();
        photos.clear();
        statusPhotos.clear();
        for (JsonElement e : seed("calvofen.json").getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            users.add(new Account(u.get("id").getAsInt(), str(u, "email"), str(u, "password")));
        }
    }

    /** The URL answered for the user's latest status photo, or null. */
    public synchronized String statusPhotoUrl(int userId) {
        Integer n = statusPhotos.get(userId);
        return n == null ? null : baseUrl() + "/photos/" + n + ".png";
    }

    /** The PNG bytes of the user's latest status photo, or null. */
    public synchronized byte[] statusPhoto(int userId) {
        Integer n = statusPhotos.get(userId);
        return n == null ? null : photos.get(n - 1);
    }

    @Override
    void serve(Req r) throws IOException {
        if (r.route("POST /v2/auth/login")) {
            for (Account a : users) {
                if (a.email.equalsIgnoreCase(String.valueOf(r.param("email"))) && a.password.equals(r.field("password"))) {
                    String token = newToken();
                    tokens.put(token, a);
                    r.json(200, map("id", a.id, "authentication_token", token));
                    return;
                }
            }
            r.error(401, "Invalid email or password.");
        } else if (r.route("POST /v2/my/status_photo")) {
            Account a = r.param("auth_token") == null ? null : tokens.get(r.param("auth_token"));
            Part file = r.multipart().get("file");
            if (a == null) {
                r.error(401, "Invalid authentication token.");
            } else if (file == null || file.data.length == 0) {
                r.error(422, "Part file is missing.");
            } else {
                photos.add(file.data);
                statusPhotos.put(a.id, photos.size());
                r.json(200, map("url", statusPhotoUrl(a.id)));
            }
        } else if (r.route("GET /photos/*") && r.seg[1].matches("\\d+\\.png")) {
            int n = Integer.parseInt(r.seg[1].substring(0, r.seg[1].length() - 4));
            if (n >= 1 && n <= photos.size()) {
                r.send(200, "image/png", photos.get(n - 1));
            } else {
                r.error(404, "not found");
            }
        } else {
            r.error(404, "not found");
        }
    }
}
