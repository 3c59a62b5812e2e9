// Replaces the migme data service (mig.me/datasvc/API): mini-blog posts with a picture and
// display-picture uploads, both multipart (jsondata + filedata) with a migme OAuth bearer token.
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MigmeDataServer extends HttpStub {

    public static final String BASE_PATH = "/datasvc/API";

    public static final class Post {
        public final int id;
        public final String userid, body, filename;
        public final int privacy, replyPermission, originality;
        public final byte[] png;

        Post(int id, String userid, JsonObject j, Part file) {
            this.id = id;
            this.userid = userid;
            body = str(j, "body");
            privacy = num(j, "privacy");
            replyPermission = num(j, "reply_permission");
            originality = num(j, "originality");
            filename = file.filename;
            png = file.data;
        }

        private static int num(JsonObject j, String key) {
            JsonElement e = j.get(key);
            return e == null || e.isJsonNull() ? 0 : e.getAsInt();
        }
    }

    private final MigmeOAuthServer oauth;
    private final List<Post> posts = new ArrayList<>();
    private final Map<String, byte[]> pictures = new HashMap<>();

    MigmeDataServer(MigmeOAuthServer oauth) {
        this.oauth = oauth;
    }

    public String apiUrl() {
        return baseUrl() + BASE_PATH;
    }

    public synchronized void reset() {
        posts.clear();
        pictures.clear();
    }

    public synchronized List<Post> posts() {
        return new ArrayList<>(posts);
    }

    /** The PNG bytes of the user's display picture, or null. */
    public synchronized byte[] displayPicture(String userid) {
        return pictures.get(userid);
    }

    @Override
    void serve(Req r) throws IOException {
        boolean post = r.route("POST /datasvc/API/post/create");
        if (!post && !r.route("POST /datasvc/API/user/picture/upload")) {
            r.error(404, "not found");
            return;
        }
        String token = r.bearer(), userid = oauth.userIdFor(token), scope = post ? "miniblog" : "profile";
        if (userid == null) {
            answer(r, 401, "invalid or expired access token");
            return;
        }
        if (!oauth.hasScope(token, scope)) {
            answer(r, 403, "access token lacks scope " + scope);
            return;
        }
        Map<String, Part> parts = r.multipart();
        Part json = parts.get("jsondata"), file = parts.get("filedata");
        if (json == null || file == null || file.data.length == 0) {
            answer(r, 400, "missing part jsondata or filedata");
            return;
        }
        JsonObject j = object(json.text());
        if (j == null) {
            answer(r, 400, "jsondata is not a JSON object");
            return;
        }
        if (post) {
            posts.add(new Post(posts.size() + 1, userid, j, file));
        } else if (!"false".equals(str(j, "setToDisplayPicture"))) {
            pictures.put(userid, file.data);
        }
        answer(r, 0, "");
    }

    private static void answer(Req r, int errno, String message) throws IOException {
        r.json(200, map("error", map("errno", errno, "message", message)));
    }
}
