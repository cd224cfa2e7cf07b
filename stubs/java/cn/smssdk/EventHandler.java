// Stand-in for the SMS verification SDK's EventHandler: the app overrides afterEvent.
package cn.smssdk;

public class EventHandler {

    /** event: SMSSDK.EVENT_*; result: SMSSDK.RESULT_COMPLETE or RESULT_ERROR (data is then a Throwable). */
    public void afterEvent(int event, int result, Object data) {
    }
}
