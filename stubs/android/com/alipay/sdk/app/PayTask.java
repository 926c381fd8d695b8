// Stand-in for the payment SDK's PayTask (com.alipay.sdk.app): a billing stand-in that always
// answers unpaid (resultStatus "6001", the user-cancelled code). Written from the project's
// callers; not the SDK's code.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "此处不提供支付 (payment isn't available here)");
        return result;
    }
}
