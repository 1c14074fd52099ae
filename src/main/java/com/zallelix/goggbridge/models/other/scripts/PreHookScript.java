/*
 * HookScript with type pre_hook, whose behaviour all comes from HookScript.exec.
 */
package com.zallelix.goggbridge.models.other.scripts;

public class PreHookScript extends HookScript {

    @Override
    public String getType() {
        return "pre_hook";
    }
}
