/*
 * Maps numeric server authentication error codes to localized messages. A static table, filled
 * once when the class loads, links each known code to a string resource. getErrorString resolves a
 * code through the given context's resources and falls back to a fixed English message containing
 * the code when the code is unknown. The private constructor means callers share the single
 * instance returned by getInstance.
 */
package com.qualevik.sdk.authenticator.capture.ados;

import android.content.Context;

import com.qualevik.sdk.authenticator.common.R;

import java.util.HashMap;
import java.util.Map;

public class ServerAuthenticationErrorMapper implements IServerAuthenticationErrorMapper {

    /**
     * Only the static block writes to the table. The codes are not contiguous; for example 755 and
     * 1013 have no entry, so they get the fallback text.
     */
    private static Map<Integer, Integer> errorStringIds;

    static {
        errorStringIds = new HashMap<Integer, Integer>();
        errorStringIds.put(748, R.string.auth_error_748);
        errorStringIds.put(749, R.string.auth_error_749);
        errorStringIds.put(750, R.string.auth_error_750);
        errorStringIds.put(797, R.string.auth_error_797);
        errorStringIds.put(798, R.string.auth_error_798);
        errorStringIds.put(799, R.string.auth_error_799);
        errorStringIds.put(800, R.string.auth_error_800);
        errorStringIds.put(801, R.string.auth_error_801);
        errorStringIds.put(802, R.string.auth_error_802);
        errorStringIds.put(803, R.string.auth_error_803);
        errorStringIds.put(1006, R.string.auth_error_1006);
        errorStringIds.put(1007, R.string.auth_error_1007);
        errorStringIds.put(1009, R.string.auth_error_1009);

        errorStringIds.put(1002, R.string.auth_error_1002);
        errorStringIds.put(1003, R.string.auth_error_1003);
        errorStringIds.put(1004, R.string.auth_error_1004);
        errorStringIds.put(1008, R.string.auth_error_1008);
        errorStringIds.put(1001, R.string.auth_error_1001);

        errorStringIds.put(751, R.string.auth_error_751);
        errorStringIds.put(752, R.string.auth_error_752);
        errorStringIds.put(753, R.string.auth_error_753);
        errorStringIds.put(754, R.string.auth_error_754);
        errorStringIds.put(756, R.string.auth_error_756);
        errorStringIds.put(757, R.string.auth_error_757);
        errorStringIds.put(758, R.string.auth_error_758);
        errorStringIds.put(759, R.string.auth_error_759);
        errorStringIds.put(760, R.string.auth_error_760);
        errorStringIds.put(761, R.string.auth_error_761);
        errorStringIds.put(762, R.string.auth_error_762);
        errorStringIds.put(763, R.string.auth_error_763);
        errorStringIds.put(775, R.string.auth_error_775);
        errorStringIds.put(783, R.string.auth_error_783);

        errorStringIds.put(851, R.string.auth_error_851);
        errorStringIds.put(852, R.string.auth_error_852);
        errorStringIds.put(853, R.string.auth_error_853);
        errorStringIds.put(854, R.string.auth_error_854);
        errorStringIds.put(855, R.string.auth_error_855);
        errorStringIds.put(856, R.string.auth_error_856);
        errorStringIds.put(857, R.string.auth_error_857);
        errorStringIds.put(858, R.string.auth_error_858);
        errorStringIds.put(859, R.string.auth_error_859);
        errorStringIds.put(1005, R.string.auth_error_1005);
        errorStringIds.put(1010, R.string.auth_error_1010);
        errorStringIds.put(1011, R.string.auth_error_1011);
        errorStringIds.put(1012, R.string.auth_error_1012);
        errorStringIds.put(1014, R.string.auth_error_1014);

    }

    /**
     * Created after the static block because Java runs static initializers in textual order,
     * although the constructor does not use the table either way.
     */
    private final static ServerAuthenticationErrorMapper instance = new ServerAuthenticationErrorMapper();

    public static ServerAuthenticationErrorMapper getInstance() {
        return instance;
    }

    private ServerAuthenticationErrorMapper() {
    }

    @Override
    public String getErrorString(Context context, int errorCode) {
        // Example: 800 returns auth_error_800 in the context's locale, while 9999 returns
        // "Authentication failed: error 9999.".
        if (errorStringIds.containsKey(errorCode)) {
            return context.getResources().getString(errorStringIds.get(errorCode));
        } else {
            return "Authentication failed: error " + errorCode + ".";
        }
    }
}
