// Stand-in for Google Play services (games: LeaderboardsClient), used because the real library is not available here.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LeaderboardsClient {
    /** Every submitted score, in order, as "leaderboardId=score". */
    public static final List<String> SUBMITTED = Collections.synchronizedList(new ArrayList<>());

    LeaderboardsClient() {
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        Intent intent = new Intent("com.google.android.gms.games.SHOW_LEADERBOARD");
        intent.putExtra("leaderboardId", leaderboardId);
        return new Task<>(intent);
    }

    public void submitScore(String leaderboardId, long score) {
        SUBMITTED.add(leaderboardId + "=" + score);
    }
}
