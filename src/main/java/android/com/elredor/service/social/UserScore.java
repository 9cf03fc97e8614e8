package android.com.elredor.service.social;

import org.json.JSONException;
import org.json.JSONObject;

public class UserScore{
	
	private UserInfo 	user;
	private String 		applicationID;
	private int 		score;

	/**
	 * User information associated to the score. Of type UserInfo.
	 * @return The user information.
	 */
	public UserInfo getUser() {
		return user;
	}

	public void setUser(UserInfo user) {
		this.user = user;
	}

	/**
	 * Application ID associated to the score.
	 * @return The application name.
	 */
	public String getApplicationID() {
		return applicationID;
	}

	public void setApplicationID(String applicationID) {
		this.applicationID = applicationID;
	}

	/**
	 * User score.
	 * @return Score value.
	 */
	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	
	/**
	 * Convert a response from the social gaming service into the score object model.
	 * @param scoreObject Response from the social gaming service with the score information.
	 * @return The score object model, or null if the response is malformed.
	 */
	public static UserScore instanceFromJSONObject(JSONObject scoreObject){
		UserScore result = new UserScore();
		
		try{
			result.setUser(UserInfo.instanceFromJSONObject(scoreObject.getJSONObject("user")));
			result.setApplicationID(scoreObject.getJSONObject("application").optString("name", ""));
			result.setScore(scoreObject.optInt("score", 0));
		}catch(JSONException jsonException){
			jsonException.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
}
