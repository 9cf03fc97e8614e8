package android.com.elredor.service.social;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo{

	private String 	userID;
	private String 	userName;

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Convert a response from the social gaming service into the user object model.
	 * @param userObject Response from the social gaming service with the user information.
	 * @return The user object model, or null if the response is malformed.
	 */
	public static UserInfo instanceFromJSONObject(JSONObject userObject){
		UserInfo result = new UserInfo();

		try{
			result.setUserID(userObject.getString("id"));
			result.setUserName(userObject.optString("name", ""));
		}catch(JSONException jsonException){
			result = null;
		}

		return result;
	}

}
