/*
 * Callback contract for start, stop and text status notifications.
 */
package mission;

public interface StatusListener {
    void onStart();
    void onStop();
    void onStatus(String message);
}
