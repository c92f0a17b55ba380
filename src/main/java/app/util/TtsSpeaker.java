/*
 * Speaks the flight messages aloud with Android's text-to-speech engine. Text sent before the
 * engine is ready is dropped. With flush true a message cuts off the one being spoken, else it
 * waits its turn.
 */
package app.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;

public class TtsSpeaker {
    private final TextToSpeech textToSpeech;
    private volatile boolean ready;

    public TtsSpeaker(Context context) {
        textToSpeech = new TextToSpeech(context.getApplicationContext(), status -> ready = status == TextToSpeech.SUCCESS);
    }

    public void speak(String text, boolean flush) {
        if (!ready) return;
        textToSpeech.speak(text, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, null);
    }

    public void shutdown() {
        textToSpeech.stop();
        textToSpeech.shutdown();
        ready = false;
    }
}
