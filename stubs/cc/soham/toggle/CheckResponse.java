/*
 * Stand-in for the Toggle client's answer to one feature check (cc.soham:toggle, not served by
 * Maven Central): the state the checked feature is in.
 */
package cc.soham.toggle;

public class CheckResponse {
    public String state;

    public CheckResponse(String state) {
        this.state = state;
    }
}
