package com.valrinix.deviceinfo.util;

import android.content.Context;

import com.valrinix.deviceinfo.ActivityLifeCycle;
import com.valrinix.deviceinfo.BaseInfo;
import com.valrinix.deviceinfo.NetInfo;

import java.util.ArrayList;
import java.util.List;

public class AllInfo {

    /**
     * Gathers the base info: the client id with the app's started activities, the network, and
     * what the caller adds.
     */
    public static class InfoBuilder {
        private final Context context;
        private final List<BaseInfo> infos = new ArrayList<>();

        public InfoBuilder(Context context) {
            this.context = context;
        }

        public InfoBuilder addClientId(String clientId) {
            BaseInfo info = new BaseInfo();
            info.getMap().put("clientId", clientId);
            info.getMap().put("startedActivities", ActivityLifeCycle.getStartedCount());
            infos.add(info);
            return this;
        }

        public InfoBuilder addInfo(BaseInfo info) {
            infos.add(info);
            return this;
        }

        /**
         * A new list, which the caller may add to, of what was added and the network's facts now.
         */
        public List<BaseInfo> getAllInfo() {
            List<BaseInfo> all = new ArrayList<>(infos);
            all.add(new NetInfo(context));
            return all;
        }
    }
}
