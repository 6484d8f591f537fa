// Stand-in for the Play Games Services v2 SDK, which is not served here: the sign-in state.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    /**
     * The task is already complete here, while the SDK's check finishes later.
     */
    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.signedInPlayerId != null));
    }
}
