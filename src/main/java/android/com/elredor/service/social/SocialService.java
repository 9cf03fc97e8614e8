package android.com.elredor.service.social;

import java.util.HashMap;

public interface SocialService{

	/**
	 * Get the session state data.
	 * @return True if the user is logged to the social service.
	 */
	public boolean isLoggedIn ();

	/**
	 * Start a request to perform the login to the social network.
	 */
	public void requestLogin ();

	/**
	 * Start a request to perform the logout to the social network.
	 */
	public void requestLogout ();

	/**
	 * Start a request to retrieve information about the current user.
	 */
	public void requestUserInfo ();
	
	/**
	 * Start a request to retrieve information about an user.
	 * @param userID User ID from which the information will be retrieved.
	 */
	public void requestUserInfo (String userID);

	/**
	 * Start a request to retrieve information about the current user friends who play the current game.
	 */
	public void requestFriendsInfo ();

	/**
	 * Start a request to retrieve an user image.
	 * @param userID User ID from which the image will be retrieved.
	 * @param imageSize Image size that will be retrieved.
	 */
	public void requestImage (String userID, ImageSize imageSize);

	/**
	 * Get the image address retrieved from an user.
	 * @param userID User ID from which the image address will be retrieved.
	 * @param imageSize Image size that will be retrieved.
	 * @return URL of the image.
	 */
	public String getImageUrl (String userID, ImageSize imageSize);

	/**
	 * Get the image retrieved from an user.
	 * @param userID User ID from which the image will be retrieved.
	 * @param imageSize Image size that will be retrieved.
	 * @return Image bytes.
	 */
	public byte[] getImage (String userID, ImageSize imageSize);

	/**
	 * Start a request to publish a message in the user timeline.
	 * @param msgData HashMap with message data.
	 */
	public void requestMsgPublish (HashMap<String, String> msgData);

	public enum ImageSize {
		kSizeThumb,
		kSizeSmall,
		kSizeMedium,
		kSizeLarge;
	}

}
