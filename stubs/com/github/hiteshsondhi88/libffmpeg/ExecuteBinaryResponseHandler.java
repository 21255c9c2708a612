/** Stand-in for libffmpeg's ExecuteBinaryResponseHandler: empty callbacks to override. */
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }

    public void onStop() {
    }
}
