// Stand-in for the voice SDK's Utils: the random ids initMeeting gives to unnamed participants.
package live.videosdk.rtc.android.lib;

import java.security.SecureRandom;

public final class Utils {
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Utils() {
    }

    public static String getRandomString(int length) {
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) out.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        return out.toString();
    }
}
