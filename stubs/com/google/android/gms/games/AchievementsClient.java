// Stand-in for the Play Games Services v2 SDK, which is not served here: the achievements, kept here; their screen's Intent carries their state.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AchievementsClient {
    private static final ArrayList<String> unlocked = new ArrayList<>();
    private static final Map<String, Integer> steps = new HashMap<>();

    public void unlock(String id) {
        if (!unlocked.contains(id)) {
            unlocked.add(id);
        }
    }

    public void increment(String id, int numSteps) {
        steps.merge(id, numSteps, Integer::sum);
    }

    public Task<Intent> getAchievementsIntent() {
        Intent intent = new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        intent.putStringArrayListExtra("unlocked", new ArrayList<>(unlocked));
        intent.putExtra("steps", new HashMap<>(steps));
        return Tasks.forResult(intent);
    }
}
