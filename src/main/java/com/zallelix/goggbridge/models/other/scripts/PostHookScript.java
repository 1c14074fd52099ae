/*
 * HookScript with type post_hook, whose behaviour all comes from HookScript.exec.
 */
package com.zallelix.goggbridge.models.other.scripts;

public class PostHookScript extends HookScript {

    @Override
    public String getType() {
        return "post_hook";
    }
}
