package com.zallelix.xcahost;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity in Robolectric and talks to it as its page does, through XCAHost. */
public class Page {

    /** Keeps every script that the app evaluates, so that each answer can be read. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Keeps the sound effects played. */
    @Implements(AudioManager.class)
    public static class RecordingAudioManager extends ShadowAudioManager {
        static final List<Integer> effects = new ArrayList<>();

        @Implementation
        protected void playSoundEffect(int effectType, float volume) {
            effects.add(effectType);
        }
    }

    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    public final WebView webView = activity.findViewById(R.id.webview);

    /** The page's XCAHost.callHostFunc(module, function, data, completionID). */
    public void call(String module, String function, String data, int completionID) {
        ((MainActivity) shadowOf(webView).getJavascriptInterface("XCAHost")).callHostFunc(module, function, data, completionID);
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The results that the page's callJsFunc got for completionID, oldest first. */
    public List<JSONObject> answers(int completionID) {
        List<JSONObject> answers = new ArrayList<>();
        String prefix = "callJsFunc(" + completionID + ", ";
        for (String script : ((RecordingWebView) Shadow.extract(webView)).scripts) {
            if (script.startsWith(prefix)) {
                String literal = script.substring(prefix.length(), script.length() - 1);
                try {
                    answers.add(new JSONObject(new JSONArray("[" + literal + "]").getString(0)));
                } catch (Exception e) {
                    throw new AssertionError(script, e);
                }
            }
        }
        return answers;
    }

    /** The last answer for completionID; fails when there is none. */
    public JSONObject answer(int completionID) {
        List<JSONObject> answers = answers(completionID);
        if (answers.isEmpty()) fail("no answer for " + completionID);
        return answers.get(answers.size() - 1);
    }

    /** Waits up to 10 s, running the main looper, until completionID has count answers, and gives the last. */
    public JSONObject await(int completionID, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (answers(completionID).size() < count) {
            if (System.currentTimeMillis() > deadline) fail("no answer " + count + " for " + completionID + ": " + answers(completionID));
            Thread.sleep(10);
            idle();
        }
        return answers(completionID).get(count - 1);
    }
}
