// Stand-in for the Welrenex SDK's ad/analytics/terms service, which is not rebuilt:
// the parameters of an ad event, kept as plain name/value pairs.
package com.welrenex.android.sdk;

import java.util.TreeMap;

class AdEventParams extends TreeMap<String, String> {
    void setEventType(String v) { put("eventType", v); }
    void setFunnelId(String v) { put("funnelId", v); }
    void setAdId(String v) { put("adId", v); }
    void setAdType(String v) { put("adType", v); }
    void setCampaignTypeId(String v) { put("campaignTypeId", v); }
    void setAdvertiserName(String v) { put("advertiserName", v); }
    void setCampaignName(String v) { put("campaignName", v); }
    void setAdvertiserId(String v) { put("advertiserId", v); }
    void setCampaignId(String v) { put("campaignId", v); }
}
