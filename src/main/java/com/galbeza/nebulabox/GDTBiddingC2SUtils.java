/*
 * Sends a bidding result notification to an ad bid object, choosing a win or a loss report from a
 * static code.
 */
package com.galbeza.nebulabox;

import com.qq.e.comm.pi.IBidding;

import java.util.HashMap;

/**
 *
 * 使用静态参数上报竞价结果通知
 *
 */
public class GDTBiddingC2SUtils {

    /**
     * Code 0 sends a win, codes 1, 2, 101 and 10001 send a loss with that code as the reason, and
     * any other value sends nothing.
     */
    private static int reportBiddingWinLoss = -1;

    public static void reportBiddingWinLoss(IBidding bidding) {
        switch (reportBiddingWinLoss) {
            case 0:// 已胜出
                HashMap<String, Object> winInfo = new HashMap<>();
                // Fixed prices: a win at 200 with 199 as the highest losing price; a loss reports
                // 300 as the winning price.
                winInfo.put("expectCostPrice", 200);
                winInfo.put("highestLossPrice", 199);
                bidding.sendWinNotification(winInfo);
                break;
            case 1:
            case 2:
            case 101:
            case 10001:// 竞败
                HashMap<String, Object> lossInfo = new HashMap<>();
                lossInfo.put("winPrice", 300);
                lossInfo.put("lossReason", reportBiddingWinLoss);
                lossInfo.put("adnId", "WinAdnID");
                bidding.sendLossNotification(lossInfo);
                break;
            default:
                break;
        }
    }

}
