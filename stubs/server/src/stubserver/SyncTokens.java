package stubserver;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * The offline-sync token check. The app's TokenGenerator makes the token as EncryptUtil's hex of
 * "Marlowe|<userId>|yyyy-MM-dd'T'HH|Quentin" (UTC hour, moved to the next hour after minute 50);
 * the server reads it back with the app's own EncryptUtil.decrypt and takes the user id from it.
 */
public final class SyncTokens {

    /** The hook: turns a sync token back into its plain text. */
    public interface Decrypter {
        String decrypt(String token) throws Exception;
    }

    private SyncTokens() {
    }

    /**
     * The app's com.cyririo.android.util.EncryptUtil.decrypt, looked up by name when first used so
     * that the server compiles without the app's classes; it works wherever they are on the class
     * path (the tests, or a start script that adds target/classes).
     */
    static Decrypter appEncryptUtil() {
        return token -> (String) Class.forName("com.cyririo.android.util.EncryptUtil")
                .getMethod("decrypt", String.class).invoke(null, token);
    }

    /** The user id a sync token was made for; 401 when it doesn't decrypt, is malformed, stale or names no user. */
    static int userId(State s, String token) {
        try {
            String[] p = s.syncDecrypter.decrypt(token).split("\\|");
            if (p.length == 4 && p[0].equals("Marlowe") && p[3].equals("Quentin")) {
                long minutes = Duration.between(LocalDateTime.parse(p[2] + ":00"), LocalDateTime.now(ZoneOffset.UTC)).toMinutes();
                int id = Integer.parseInt(p[1]);
                if (minutes > -60 && minutes < 120 && s.user(id) != null) return id;
            }
        } catch (Exception e) {
            // falls through to the 401
        }
        throw Api.error(401, "User.InvalidSyncToken", "The synchronization token is not valid");
    }
}
