/*
 * Checks that the social models turn service JSON into their fields, and that a response missing a
 * required entry gives null rather than an exception. Nested objects are read field by field: a
 * score's user comes from "user" and its application ID from the application's "name", and an
 * achievement's title and info ID come from its "achievement" object.
 */
package android.com.elredor.service.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

public class SocialModelsTest
{
	@Test
	public void parsesAchievementResponse() throws Exception
	{
		Achievement achievement = Achievement.instanceFromJSONObject(new JSONObject(
				"{\"from\":{\"id\":\"u1\"},\"application\":{\"id\":\"app9\"},\"publish_time\":1700000000,"
				+ "\"achievement\":{\"id\":\"a3\",\"title\":\"First win\"}}"));
		assertEquals("u1", achievement.getUserID());
		assertEquals("app9", achievement.getApplicationID());
		assertEquals(1700000000L, achievement.getCreationTime());
		assertEquals("First win", achievement.getAchievementTitle());
		assertEquals("a3", achievement.getAchievementInfoID());
	}

	@Test
	public void parsesScoreResponseWithItsUser() throws Exception
	{
		UserScore score = UserScore.instanceFromJSONObject(new JSONObject(
				"{\"user\":{\"id\":\"u1\",\"name\":\"Ana\"},\"application\":{\"name\":\"Racer\"},\"score\":420}"));
		assertEquals("u1", score.getUser().getUserID());
		assertEquals("Ana", score.getUser().getUserName());
		assertEquals("Racer", score.getApplicationID());
		assertEquals(420, score.getScore());
	}

	@Test
	public void malformedResponsesGiveNull() throws Exception
	{
		// Each response lacks something the parser needs: the achievement has no "application" or
		// "achievement", the score has no "user", and the user has no "id".
		assertNull(Achievement.instanceFromJSONObject(new JSONObject("{\"from\":{\"id\":\"u1\"},\"publish_time\":1}")));
		assertNull(UserScore.instanceFromJSONObject(new JSONObject("{\"application\":{\"name\":\"Racer\"},\"score\":1}")));
		assertNull(UserInfo.instanceFromJSONObject(new JSONObject("{\"name\":\"Ana\"}")));
	}
}
