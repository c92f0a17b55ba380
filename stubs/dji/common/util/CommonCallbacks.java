/*
 * Stand-in for the drone SDK's dji.common.util.CommonCallbacks (signatures of dji-sdk-provided
 * 4.16.4): the completion callbacks every asynchronous SDK call answers through, on the main looper.
 */
package dji.common.util;

import dji.common.error.DJIError;

public class CommonCallbacks {

    public interface CompletionCallback<T extends DJIError> {
        void onResult(T error);
    }

    public interface CompletionCallbackWith<T> {
        void onSuccess(T value);

        void onFailure(DJIError error);
    }
}
