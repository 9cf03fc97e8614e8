package android.com.elredor.service.social;

import org.json.JSONException;
import org.json.JSONObject;

public class Achievement{

	private String 	userID;
	private String 	applicationID;
	private long 	creationTime;
	private String 	achievementTitle;
	private String 	achievementInfoID;

	public String getUserID () {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getApplicationID() {
		return applicationID;
	}

	public void setApplicationID(String applicationID) {
		this.applicationID = applicationID;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public String getAchievementTitle() {
		return achievementTitle;
	}

	public void setAchievementTitle(String achievementTitle) {
		this.achievementTitle = achievementTitle;
	}

	public String getAchievementInfoID() {
		return achievementInfoID;
	}

	public void setAchievementInfoID(String achievementInfoID) {
		this.achievementInfoID = achievementInfoID;
	}

	/**
	 * Convert a response from the social gaming service into the Achievement object model.
	 * @param achievementObject Response from the social gaming service with the achievement information.
	 * @return The achievement object model, or null if the response is malformed.
	 */
	public static Achievement instanceFromJSONObject(JSONObject achievementObject){
		Achievement result = new Achievement();

		try{
			result.setUserID(achievementObject.getJSONObject("from").getString("id"));
			result.setApplicationID(achievementObject.getJSONObject("application").getString("id"));
			result.setCreationTime(achievementObject.getLong("publish_time"));
			JSONObject achievement = achievementObject.getJSONObject("achievement");
			result.setAchievementTitle(achievement.optString("title", ""));
			result.setAchievementInfoID(achievement.optString("id", ""));
		}catch(JSONException jsonException){
			result = null;
		}

		return result;
	}

}
