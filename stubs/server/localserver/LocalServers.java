// Starts the local replacements of the four outside servers the app talks to (MiniMe API, migme
// OAuth, migme data service, CalvoFen API) on free loopback ports and points the app's base-URL
// system properties at them. Used by the tests and by the start command (AppStart).
package localserver;

import java.io.IOException;

public final class LocalServers {

    private static LocalServers running;

    private final MigmeOAuthServer migmeOAuth = new MigmeOAuthServer();
    private final MigmeDataServer migmeData = new MigmeDataServer(migmeOAuth);
    private final MiniMeServer minime = new MiniMeServer(migmeOAuth);
    private final CalvoFenServer calvofen = new CalvoFenServer();

    private LocalServers() throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        reset();
        migmeOAuth.start();
        migmeData.start();
        minime.start();
        calvofen.start();
    }

    /** The servers of this class loader, started on first call; sets the app's base-URL properties. */
    public static synchronized LocalServers start() {
        if (running == null) {
            try {
                running = new LocalServers();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("minime.api.url", running.minime.baseUrl());
        System.setProperty("migme.oauth.url", running.migmeOAuth.baseUrl());
        System.setProperty("migme.api.url", running.migmeData.apiUrl());
        System.setProperty("calvofen.api.url", running.calvofen.baseUrl());
        return running;
    }

    /** Back to the seed data: no MiniMe users, tokens, gifts, posts or photos. */
    public void reset() {
        migmeOAuth.reset();
        migmeData.reset();
        minime.reset();
        calvofen.reset();
    }

    public MiniMeServer minime() {
        return minime;
    }

    public MigmeOAuthServer migmeOAuth() {
        return migmeOAuth;
    }

    public MigmeDataServer migmeData() {
        return migmeData;
    }

    public CalvoFenServer calvofen() {
        return calvofen;
    }

    /** A migme access token for the user name (scope e.g. "profile" or "miniblog"), as the password grant gives. */
    public String migmeToken(String username, String scope) {
        MigmeOAuthServer.Account a = migmeOAuth.accountByName(username);
        if (a == null) {
            throw new IllegalArgumentException("unknown migme user " + username);
        }
        return migmeOAuth.issueToken(a.userid, scope);
    }
}
