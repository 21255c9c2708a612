/** Stand-in for libffmpeg's LoadBinaryResponseHandler: onFailure does nothing unless overridden. */
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Offers only onFailure in this stub, where libffmpeg's handler also has onStart, onSuccess and
 * onFinish.
 */
public class LoadBinaryResponseHandler {

    public void onFailure() {
    }
}
