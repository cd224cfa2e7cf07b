// Stand-in for the SMS verification SDK: getVerificationCode makes a random 4-digit code for the
// phone instead of texting it; read it with getSentCode (it is also logged under the tag "SMSSDK").
// submitVerificationCode accepts only the last code made for that phone. Results reach every
// registered EventHandler on the main thread; a failure's data is a Throwable whose message is
// JSON with "status" and "detail".
package cn.smssdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {

    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;

    private static final List<EventHandler> handlers = new CopyOnWriteArrayList<>();
    /** "country phone" -> last code made */
    private static final Map<String, String> codes = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static void unregisterAllEventHandler() {
        handlers.clear();
    }

    /** Makes a new code for the phone ("sends" it). */
    public static void getVerificationCode(String country, String phone) {
        String code = String.format("%04d", random.nextInt(10000));
        synchronized (codes) {
            codes.put(country + " " + phone, code);
        }
        Log.i("SMSSDK", "verification code for +" + country + " " + phone + ": " + code);
        afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
    }

    /** The last code made for the phone, or null: what the user would read in the text message. */
    public static String getSentCode(String country, String phone) {
        synchronized (codes) {
            return codes.get(country + " " + phone);
        }
    }

    public static void submitVerificationCode(String country, String phone, String code) {
        String sent = getSentCode(country, phone);
        if (sent != null && sent.equals(code)) {
            Map<String, Object> data = new HashMap<>();
            data.put("country", country);
            data.put("phone", phone);
            afterEvent(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, data);
        } else {
            afterEvent(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR,
                    new Throwable("{\"status\":468,\"detail\":\"验证码错误\"}"));
        }
    }

    private static void afterEvent(final int event, final int result, final Object data) {
        // Handlers run on the main thread here, while the real SMS SDK calls afterEvent on a
        // background thread, so its handlers must post any UI work themselves.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (EventHandler handler : handlers) {
                    handler.afterEvent(event, result, data);
                }
            }
        });
    }
}
