// Stand-in for the ad SDK's IBidding (com.qq.e.comm.pi): the bidding-result reports that
// GDTBiddingC2SUtils sends. Written from the project's callers; not the SDK's code.
package com.qq.e.comm.pi;

import java.util.Map;

public interface IBidding {
    void sendWinNotification(Map<String, Object> winInfo);

    void sendLossNotification(Map<String, Object> lossInfo);
}
