package android.com.elredor.service.social;

public interface SocialGamingService{

	/**
	 * Start a request to retrieve the score of the current user.
	 */
	public void requestUserScore ();
	
	/**
	 * Start a request to retrieve the scores of the current user and the user friends that play the same games.
	 */
	public void requestUserAndFriendsScores ();
	
	/**
	 * Start a request to retrieve the achievements achieved by an user.
	 * @param userID User ID from which the achievements will be retrieved.
	 */
	public void requestUserAchievements (String userID);
	
	/**
	 * Start a request to retrieve the information about an achievement.
	 * @param achievementInfoID Achievement ID from which the information will be retrieved.
	 */
	public void requestAchievementInfo (String achievementInfoID);
	
}
