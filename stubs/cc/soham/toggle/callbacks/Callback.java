/*
 * Stand-in for the Toggle client's callback (cc.soham:toggle, not served by Maven Central): it is
 * told the state of the checked feature, on the main looper.
 */
package cc.soham.toggle.callbacks;

import cc.soham.toggle.CheckResponse;

public interface Callback {
    void onStatusChecked(CheckResponse checkResponse);
}
