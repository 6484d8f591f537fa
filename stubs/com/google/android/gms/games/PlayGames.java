// Stand-in for the Play Games Services v2 SDK, which is not served here: its entry point. Nobody is signed in unless a test's own call to signIn
// has signed a player in.
package com.google.android.gms.games;

import android.app.Activity;

public class PlayGames {
    static String signedInPlayerId;

    // for tests only: signs the player with this id in (null signs out)
    public static void signIn(String playerId) {
        signedInPlayerId = playerId;
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }
}
