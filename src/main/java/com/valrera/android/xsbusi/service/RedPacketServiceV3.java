/*
 * Decides whether a value df falls inside a configured AdRule window and, following that rule's
 * rate list, whether it earns an extra reward now. hasExtraReward checks the rules from
 * InitConfigService in order and returns on the first hit. A hit can record the window start, the
 * rate index used and the hit's df as one "start_index_df" preference string, which the next call
 * reads back. The constructor makes sure the inherited config is non-null.
 */
package com.valrera.android.xsbusi.service;

import app.core.ServiceManager;
import app.prefs.PrefStore;
import app.service.util.AppUtils;

import android.text.TextUtils;

import com.valrera.android.xsbusi.module.AdRule;
import com.valrera.android.xsbusi.module.RedPacketConfigV2;

import java.util.List;

public class RedPacketServiceV3 extends BaseService<RedPacketConfigV2> {

    private static final String LAST_FORCE_INFO = "LAST_FORCE_INFO";

    public RedPacketServiceV3(){
        if(config == null){
            config = new RedPacketConfigV2();
        }
    }

    private String getLastForce(){
        return PrefStore.loadString(LAST_FORCE_INFO, null);
    }

    /**
     * One string is shared by all rules, so a hit in one window replaces the progress stored for
     * any other.
     */
    private void saveLastForce(int df, int index,  int count){
        PrefStore.saveString(LAST_FORCE_INFO, df + "_" + index + "_" + count);
    }

    /**
     * With save set to false the check changes nothing, so repeating it returns the same answer.
     */
    public boolean hasExtraReward(int df, boolean save){
        List<AdRule> forceCfgs = ServiceManager.getService(InitConfigService.class).getForceCfgs();
        if(forceCfgs == null || forceCfgs.isEmpty()) return false;

        for (AdRule rule : forceCfgs) {
            // times[0] and times[1] are inclusive bounds, and -1 leaves that side open. For
            // example, {5, -1} accepts any df of 5 or more.
            if(rule.times[0] != -1 && df < rule.times[0]) continue;
            if(rule.times[1] != -1 && df > rule.times[1]) continue;

            //进入样例区间
            int lastDf = -1;
            int lastIndex = -1;
            int lastHitDf = 0;
            // A stored value with fewer than three "_" parts throws here when parts[1] or parts[2]
            // is read.
            String lastForce = getLastForce();
            if(!TextUtils.isEmpty(lastForce)){
                String[] parts = lastForce.split("_");
                lastDf = AppUtils.parseIntSafe(parts[0]);
                lastIndex = AppUtils.parseIntSafe(parts[1]);
                lastHitDf = AppUtils.parseIntSafe(parts[2]);
            }

            // If nothing is stored, lastDf stays -1, so a rule whose start is -1 also takes this
            // branch, with index 0 and a last hit at df 0.
            if(lastDf == rule.times[0]){
                int index = lastIndex + 1;
                // rate is walked cyclically: with three entries and a last index of 2, the next
                // index wraps to 0.
                if(index > rule.rate.length - 1){
                    index = 0;
                }
                // lastHitDf holds the df of the previous hit. For example, a last hit at df 10 and
                // rate 5 fires again at df 15.
                if(df >= lastHitDf + rule.rate[index]){
                    if(save) saveLastForce(rule.times[0], index, df);
                    return true;
                }
            }else {
                // The first hit in a new window needs df to reach start plus rate[0] minus 1. For
                // example, start 5 and rate[0] 3 gives 7.
                int threshold = rule.times[0] + rule.rate[0] - 1;
                if(df >= threshold){
                    if(save) saveLastForce(rule.times[0], 0, df);
                    return true;
                }
            }
        }

        return false;
    }
}
