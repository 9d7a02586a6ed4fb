// A stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app.PayTask), which Maven Central does not
// serve here. Only the members this app calls. No payment is made: every order answers "not paid".
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /** Returns the result fields; "resultStatus" never reports a finished payment. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "not_paid");
        result.put("memo", "Alipay is not available in this build");
        return result;
    }
}
