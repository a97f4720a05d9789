// Stand-in for the Huawei HMS push SDK (com.huawei.hms.support.api.push), an outside push service that can't
// be had: getToken on a connected client gives this app a push token (see HuaweiPush).
package com.huawei.hms.support.api.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.entity.push.TokenResp;

import java.util.UUID;

public final class HuaweiPushApi {
    HuaweiPushApi() {
    }

    public PendingResult<TokenResult> getToken(HuaweiApiClient client) {
        if (client == null || !client.isConnected()) {
            return new PendingResult<>(new TokenResult(new TokenResp(HuaweiPush.RET_NOT_CONNECTED, null)));
        }
        Context context = client.getContext();
        SharedPreferences prefs = context.getSharedPreferences("hms_push_stand_in", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        context.sendBroadcast(new Intent(PushEventReceiver.ACTION_REGISTRATION).setPackage(context.getPackageName())
                .putExtra(PushEventReceiver.EXTRA_TOKEN, token)
                .putExtra(PushEventReceiver.EXTRA_BELONG_ID, context.getPackageName()));
        return new PendingResult<>(new TokenResult(new TokenResp(HuaweiPush.RET_OK, token)));
    }
}
