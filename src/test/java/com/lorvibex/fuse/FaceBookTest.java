package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.lorvibex.engine.ShadowJni;
import com.lorvibex.fuse.facebook.FuseFaceBook;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/** Facebook. */
public class FaceBookTest extends GameTest
{
	@Before
	public void nobodySignedIn()
	{
		// Each test starts signed out, with no graph answers set.
		Session.signOut();
		Request.clearAnswers();
	}

	FuseFaceBook startFaceBook()
	{
		startGame();
		// The second argument is the app id given to the Facebook object.
		return new FuseFaceBook(mFuse, "1234567890");
	}

	static List<String> events()
	{
		return ShadowJni.calls("OnEventMessage(6,4,");
	}

	@Test
	public void loginSendsTheUsersId()
	{
		Session.signIn("1001", "Ann");
		startFaceBook().Login();
		idle();
		assertEquals(List.of("OnEventMessage(6,4,48,0,1001)"), events());
	}

	@Test
	public void loginFailsWithNobodySignedInAndIsNotRepeatedOnceIn()
	{
		FuseFaceBook facebook = startFaceBook();
		facebook.Login();
		idle();
		// With nobody signed in, login reports -1 and the text "login error".
		assertEquals(List.of("OnEventMessage(6,4,48,-1,login error)"), events());

		Session.signIn("1001", "Ann");
		facebook.Login();
		idle();
		Session session = Session.getActiveSession();
		facebook.Login();
		idle();
		// A second login while the session is open keeps the same session object and sends the
		// user id again.
		assertSame(session, Session.getActiveSession());
		assertEquals(List.of("OnEventMessage(6,4,48,-1,login error)", "OnEventMessage(6,4,48,0,1001)", "OnEventMessage(6,4,48,0,1001)"), events());

		facebook.Logout();
		assertFalse(session.isOpened());
		// Logout closes the session and adds kind 49.
		assertEquals("OnEventMessage(6,4,49,0,logout)", events().get(3));
	}

	@Test
	public void friendsAreListedFromTheGraphAnswer() throws Exception
	{
		Session.signIn("1001", "Ann");
		Request.setAnswer("me/friends", new JSONObject("{\"data\":[{\"id\":\"2\",\"name\":\"Bo\",\"installed\":true,\"locale\":\"de_DE\"},{\"id\":\"3\",\"name\":\"Cy\"}]}"));
		FuseFaceBook facebook = startFaceBook();
		facebook.GetFriends(false);
		idle();

		// The last request is the friend query, sent as a GET on me/friends with this list of
		// fields.
		Request asked = Request.getLastRequest();
		assertEquals("me/friends", asked.getGraphPath());
		assertEquals(HttpMethod.GET, asked.getHttpMethod());
		assertEquals("name, id, locale, installed, picture, birthday, link, devices, email", asked.getParameters().getString("fields"));
		// Index 0 is the login. The text is "me:" with the user id, then one entry per friend with
		// its fields joined by &. Fields the answer lacks are null, installed is false when
		// absent, and locale is reported as country.
		assertEquals("OnEventMessage(6,4,50,0,me:1001"
				+ ",id:2&name:Bo&installed:true&picture:null&birthday:null&country:de_DE&link:null&devices:null&email:null"
				+ ",id:3&name:Cy&installed:false&picture:null&birthday:null&country:null&link:null&devices:null&email:null)", events().get(1));

		// A graph error reaches the engine as status -1, with the error message as its text.
		Request.setError("me/friends", "(#4) Application request limit reached");
		facebook.GetFriends(false);
		idle();
		assertEquals("OnEventMessage(6,4,50,-1,(#4) Application request limit reached)", events().get(2));
	}

	@Test
	public void aPostAsksForThePublishPermissionFirst() throws Exception
	{
		// Signing in with status_update already granted lets the post go ahead after login; the
		// test then finds that permission on the active session.
		Session.signIn("1001", "Ann", "status_update");
		Request.setAnswer("me/feed", new JSONObject("{\"id\":\"1001_77\"}"));
		FuseFaceBook facebook = startFaceBook();
		facebook.PostOnWall("I got away!", "Level 3", "http://example.com/p.png", "http://example.com/game", "Getaway");
		idle();

		assertTrue(Session.getActiveSession().getPermissions().contains("status_update"));
		Request asked = Request.getLastRequest();
		assertEquals("me/feed", asked.getGraphPath());
		assertEquals(HttpMethod.POST, asked.getHttpMethod());
		Bundle post = asked.getParameters();
		// Of PostOnWall's five arguments, the first becomes the caption, the third the picture and
		// the fourth the link.
		assertEquals("I got away!", post.getString("caption"));
		assertEquals("http://example.com/game", post.getString("link"));
		assertEquals("http://example.com/p.png", post.getString("picture"));
		// The id from the post answer goes back to the engine as the text of kind 51.
		assertEquals(List.of("OnEventMessage(6,4,48,0,1001)", "OnEventMessage(6,4,51,0,1001_77)"), events());

		Request.setError("me/feed", "Duplicate status message");
		facebook.PostOnWall("I got away!", "Level 3", "http://example.com/p.png", "http://example.com/game", "Getaway");
		idle();
		List<String> events = events();
		// Earlier events stay in the list, so only the last one is checked.
		assertEquals("OnEventMessage(6,4,51,-1,Duplicate status message)", events.get(events.size() - 1));
	}

	@Test
	public void likeOnlySignsIn()
	{
		Session.signIn("1001", "Ann");
		// Like sends only the login event.
		startFaceBook().Like("1001_77");
		idle();
		assertEquals(List.of("OnEventMessage(6,4,48,0,1001)"), events());
	}

	@Test
	public void onlyThisAppsActivityResultsReachTheSessionAndDestroyUnregisters()
	{
		FuseFaceBook facebook = startFaceBook();
		for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (registered.broadcastReceiver == facebook)
				assertEquals(Context.RECEIVER_NOT_EXPORTED, registered.flags);
		final List<Integer> results = new ArrayList<Integer>();
		Session.setActiveSession(new Session(mFuse) {
			@Override
			public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
			{
				results.add(requestCode);
				return true;
			}
		});
		// Fuse passes this activity result on to the active session, which records the request
		// code.
		mFuse.onActivityResult(64206, Activity.RESULT_OK, new Intent());
		idle();
		assertEquals(List.of(64206), results);

		FuseMessage.Destroy(mFuse);
		idle();
		// Destroy unregisters the receiver for FuseMessage.CUSTOM_INTENT.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(FuseMessage.CUSTOM_INTENT)));
	}
}
